/*
 * Bounded key-value cache with optional per-entry expiry that evicts in write order, not by reads.
 * A HashMap gives lookup by key, and a LinkedList of key/node pairs records writes newest-first.
 * set removes the key's old pair, evicts from the list tail and adds the new pair at the front.
 * getMulti neither reorders nor removes anything. getMulti, set, remove and clear are synchronized
 * so the map and list change together.
 */
package com.bradaren.framework.cache;

import com.bradaren.framework.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimpleMemoryCache extends AbstractCache
{
    private static final long serialVersionUID = -8923962930463255984L;
    
    /**
     * This is the same 1024-entry default as LRUCache, used for zero or negative capacities.
     */
    private static final int DEFAULT_CAPACITY = 1 << 10;
    
    private int capacity;
    
    private class Node implements java.io.Serializable
    {
        Object obj;
        
        Date expiryMilliSecond;

        Node(Object obj, Date expiry)
        {
            super();
            this.obj = obj;
            this.expiryMilliSecond = expiry;
        }        
    }
    
    private Map<String, Node> map = new HashMap<String, Node>();
    
    /**
     * Each pair holds the same Node object that the map stores for that key; the list only tracks
     * write order.
     */
    private LinkedList<Pair<String, Node>> list = new LinkedList<Pair<String, Node>>();
    
    public SimpleMemoryCache()
    {
        this(DEFAULT_CAPACITY);
    }
    
    public SimpleMemoryCache(int capacity)
    {
        if (capacity <= 0)
        {
            capacity = DEFAULT_CAPACITY;
        }
        this.capacity = capacity;
    }

    @Override
    public synchronized <T> List<Pair<String, T>> getMulti(String keys[])
    {
        if (keys == null || keys.length == 0)
        {
            return null;
        }
        
        List<Pair<String, T>> ret = new ArrayList<Pair<String, T>>();
        
        for (String k : keys)
        {
            Node n = map.get(k);
            if (n != null)
            {
                Object o = n.obj;
                
                if (n.expiryMilliSecond != null)
                {
                    long now = System.currentTimeMillis();
                    // An expired entry reads as a miss but stays stored until it is evicted,
                    // removed or overwritten.
                    if (now > n.expiryMilliSecond.getTime())
                    {
                        o = null;
                    }
                }
 
                T t = null;
                try
                {
                    t = (T) o;
                }
                catch (Exception e)
                {
                    // do nothing
                }
                // Absent keys and null values are left out, so the result may be shorter than
                // keys.
                if (t == null)
                {
                    
                }
                else
                {
                    ret.add(new Pair<String, T>(k, t));
                }
            }
        }
           
        return ret;
    }
    
    @Override
    public synchronized boolean set(String key, Object value, Date expiry)
    {
        if (key == null)
        {
            return false;
        }

        // drop the stale list entry when the key is updated
        if (map.containsKey(key))
        {
            // The stale pair is found by a linear scan comparing keys with equals. set keeps at
            // most one pair per key, so the scan stops at the first match.
            for (Pair<String, Node> p : list)
            {
                if (p.getFirst().equals(key))
                {
                    list.remove(p);
                    break;
                }
            }
        }

        // The stale pair was dropped first, so an update does not count its own old entry toward
        // capacity. Eviction then takes tail pairs, the oldest writes, until there is room.
        int sz = list.size();
        while (sz >= capacity && sz > 0)
        {
            Pair<String, Node> p = list.removeLast();
            if (p == null || p.getFirst() == null)
            {
                // do nothing
            }
            else
            {
                map.remove(p.getFirst());
            }
            sz = list.size();
        }

        Node n = new Node(value, expiry);
        // map.put replaces any old Node for the key, and the new pair goes to the front as the
        // newest write.
        map.put(key, n);
        list.addFirst(new Pair<String, Node>(key, n));
        
        return true;
    }

    public int getCapacity()
    {
        return capacity;
    }

    @Override
    public synchronized boolean remove(String key)
    {
        if (key == null)
        {
            return false;
        }

        // Removal by key scans the list linearly, and true is returned whether or not the key was
        // present.
        for (Pair<String, Node> p : list)
        {
            if (p.getFirst().equals(key))
            {
                list.remove(p);
                break;
            }
        }
        
        map.remove(key);   
 
        return true;
    }

    @Override
    public synchronized void clear()
    {
        map.clear();
        list.clear();
    }

    public static void main(String[] args)
    {
        // Demo with capacity 1: rewriting "key" drops its old pair first, so nothing is evicted
        // and "value2" is read back. Setting "key1" then evicts "key", so reading "key" prints
        // null. After "key1" is removed, both reads print null.
        SimpleMemoryCache cache = new SimpleMemoryCache(1);
        boolean res = cache.set("key", "value");
        System.out.println(res);
        
        String value = cache.get("key1");
        System.out.println(value);
        
        value = cache.get("key");
        System.out.println(value);
        
        cache.set("key", "value2");
        value = cache.get("key");
        System.out.println(value);
        
        cache.set("key1", "value1");
        value = cache.get("key1");
        System.out.println(value);
        
        value = cache.get("key");
        System.out.println(value);
        
        cache.remove("key1");
        value = cache.get("key1");
        System.out.println(value);
        
        value = cache.get("key");
        System.out.println(value);
    }

    @Override
    public void setCapacity(int capacity)
    {
        // A smaller value takes effect at the next set, which evicts tail pairs until the list is
        // below it.
        this.capacity = capacity;
    }
}
