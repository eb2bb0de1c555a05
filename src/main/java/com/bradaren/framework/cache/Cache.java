package com.bradaren.framework.cache;

import com.bradaren.framework.util.Pair;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Implementations are Serializable so a whole cache can be written out and read back.
 */
public interface Cache extends Serializable
{
    /**
     * <pre>
     *     get object by key
     * </pre>
     */
    public <T> T get(String key);
    
    /**
     * <pre>
     *     get objects by key.
     * </pre>
     * @param keys  it is better that the members of the array is unique. 
     * @return return objects whose key is in the keys array
     */
    public <T> List<Pair<String, T>> getMulti(String[] keys);
    
    /**
     * Stores with a default expiry. In the three-argument form the Date is an absolute instant
     * compared with System.currentTimeMillis. A null Date never expires in LRUCache or
     * SimpleMemoryCache.
     */
    public boolean set(String key, Object value);
    
    /**
     * <pre>
     *     set object by key information.
     * </pre>
     * @param expiryMilliSecond available time until this object is out of date
     */
    public boolean set(String key, Object value, Date expiryMilliSecond);
    
    /**
     * <pre>
     *     remove object by key
     * </pre>
     */
    public boolean remove(String key);
    
    /**
     * <pre>
     *     clear the cache
     * </pre>
     */
    public void clear();
    
    /**
     * <pre>
     *     set the capacity of cache.
     *     Object should be eliminated by some policy if the number of objects in cached
     *     is equal with the capacity.
     * </pre>
     */
    public void setCapacity(int capacity);
}
