/*
 * Supplies get and the two-argument set for Cache implementations by delegating to their getMulti
 * and three-argument set.
 */
package com.bradaren.framework.cache;

import com.bradaren.framework.util.Pair;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbstractCache implements Cache
{
    private static final long serialVersionUID = -1385301312472114050L;

    @Override
    public <T> T get(String key)
    {
        // A single-key lookup reuses getMulti, and a null or empty result is treated as a miss.
        List<Pair<String, T>> res = getMulti(new String[] { key });
        if (res != null && res.size() > 0)
        {
            return res.get(0).getSecond();
        }
        return null;
    }
    
    @Override
    public boolean set(String key, Object value)
    {
        // The default expiry is the current time plus a fixed millisecond offset.
        Date expiry = Calendar.getInstance().getTime();
        expiry.setTime(expiry.getTime() + 1471228928L);
        return set(key, value, expiry);
    }
}
