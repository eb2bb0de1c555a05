/*
 * Bounded key-value cache with least-recently-used eviction and optional per-entry expiry. A
 * HashMap from key to list node gives direct lookup. The doubly linked NodeList keeps entries in
 * recency order, with the most recent next to the head sentinel and eviction candidates next to
 * the tail. set inserts at the front and evicts from the back, while getMulti drops expired
 * entries and moves hits to the front. getMulti, set, remove and clear are synchronized so the map
 * and list always change together. Only the list is serialized, and readObject rebuilds the map
 * from it.
 */
package com.bradaren.framework.cache;

import com.bradaren.framework.util.Configure;
import com.bradaren.framework.util.L;
import com.bradaren.framework.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * <pre>
 *    LRUCache implemantion of cache Interface. It depends on {@link com.bradaren.framework.util.Pair}.
 *    Object expires at its expiry date, or is eliminated by LRU policy when the cache is full
 * </pre>
 */
public class LRUCache extends AbstractCache
{
    private static final long serialVersionUID = 7752007337149401953L;
    
    /**
     * 1 << 10 is 1024 entries, used when no capacity or a non-positive one is given.
     */
    private static final int DEFAULT_CAPACITY = 1 << 10;
    
    /**
     * The constructor replaces zero or below with the default, but setCapacity stores its argument
     * as given.
     */
    private int capacity;
    
    /**
     * node wrapper
     */
    private class N implements Serializable
    {
        private static final long serialVersionUID = -8687242121255980585L;
        
        /**
         * Each entry keeps its own key so that tail eviction and the rebuild after deserialization
         * can find the matching map entry.
         */
        String key;
        
        Object obj;
        
        /**
         * A null expiry means the entry never expires; otherwise it expires once the current time
         * passes this instant.
         */
        Date expiryMilliSecond;
        
        N(String key, Object obj, Date expiry)
        {
            super();
            this.key = key;
            this.obj = obj;
            this.expiryMilliSecond = expiry;
        }

        @Override
        public String toString()
        {
            return String.format("<%s:%s>", key, obj);
        }
    }
    
    /**
     * The map is transient and is not written; readObject rebuilds it from the deserialized list.
     */
    private transient Map<String, NodeList.Node<N>> map = new HashMap<String, NodeList.Node<N>>();
    
    /**
     * The front of this list holds the most recently set or read entry, and the back holds the
     * least recent.
     */
    private NodeList<N> list = new NodeList<N>();
    
    public LRUCache()
    {
        this(DEFAULT_CAPACITY);
    }
    
    public LRUCache(int capacity)
    {
        // For example, new LRUCache(0) holds up to 1024 entries.
        if (capacity <= 0)
        {
            capacity = DEFAULT_CAPACITY;
        }
        this.capacity = capacity;
    }
    
    /**
     * 反序列化后重建map
     */
    private void readObject(ObjectInputStream s) throws IOException,
            ClassNotFoundException
    {
        s.defaultReadObject();
        
        // The transient map comes back null because field initializers do not run during
        // deserialization, so it is recreated before it is filled.
        if (map == null)
        {
            map = new HashMap<String, NodeList.Node<N>>();
        }
        
        if (list != null)
        {
            // Walks the real nodes from first to last; getFirstNode and getNextNode return null at
            // the tail sentinel. Each entry's stored key is mapped back to its node.
            NodeList.Node<N> node = list.getFirstNode();
            while (node != null)
            {
                map.put(node.obj.key, node);
                
                node = list.getNextNode(node);
            }
        }
    }
    
    @Override
    public synchronized <T> List<Pair<String, T>> getMulti(String keys[])
    {
        // Null or empty key arrays return null rather than an empty list, and AbstractCache.get
        // treats both as a miss.
        if (keys == null || keys.length == 0)
        {
            return null;
        }
        
        List<Pair<String, T>> ret = new ArrayList<Pair<String, T>>();
        
        for (String k : keys)
        {
            // Absent keys are skipped, so the result can be shorter than keys, and each found
            // value is paired with its key.
            NodeList.Node<N> node = map.get(k);
            N n = null;
            if (node == null || node.obj == null)
            {
                //do nothing
            }
            else
            {
                n = node.obj;
                
                if (n.expiryMilliSecond != null)
                {
                    long now = System.currentTimeMillis();
                    // Expiry is checked lazily on read. An entry past its expiry is unlinked from
                    // both the map and the list here and counts as a miss.
                    if (now > n.expiryMilliSecond.getTime())
                    {
                        map.remove(k);
                        list.remove(node);
                        node = null;
                        n = null;
                    }
                }
                
                T t = null;
                try
                {
                    if (n != null)
                    {
                        t = (T) n.obj;
                    }
                }
                catch (Exception e)
                {
                    // do nothing
                }
                // A stored null value is not returned, so it reads as a miss even though the entry
                // stays cached.
                if (t == null)
                {
                    
                }
                else
                {
                    ret.add(new Pair<String, T>(k, t));
                }
                
                // A live hit, including one whose stored value is null, moves to the front; this
                // is what makes reads count toward recency.
                if (node != null)
                {
                    list.moveToFirst(node);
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

        // Example with capacity 5 and five entries: a new key gives 5 - 0 >= 5, so one tail entry
        // is evicted. Re-setting an existing key gives 5 - 1 = 4, so nothing is evicted and the
        // old node is replaced below.
        int sz = list.size();
        // While the list, less the key's own old entry, is at or over capacity, the least
        // recently used tail entry is evicted before inserting. The sz > 0 guard keeps an empty
        // list untouched when capacity was set to zero or below.
        while (sz - (map.containsKey(key) ? 1 : 0) >= capacity && sz > 0)
        {
            N p = list.removeLast();
            // removeLast returns null on an empty list; otherwise the evicted entry's own key
            // removes its map entry.
            if (p == null || p.key == null)
            {
                // do nothing
            }
            else
            {
                map.remove(p.key);
            }
            sz = list.size();
        }

        // update before when exist
        NodeList.Node<N> old = map.get(key);
        // The old node is unlinked rather than updated in place, so the new value, the expiry and
        // the front position all come from the fresh node.
        if (old != null)
        {
            list.remove(old);
            map.remove(key);
        }

        N n = new N(key, value, expiry);
        // addFirst returns the node placed right after the head sentinel. The map keeps that node
        // so later reads and removals reach it directly.
        NodeList.Node<N> node = list.addFirst(n);
        map.put(key, node);
        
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

        // Returns true even when the key was absent; only a null key gives false.
        NodeList.Node<N> node = map.remove(key);
        if (node != null)
        {
            list.remove(node);
        }
 
        return true;
    }

    @Override
    public synchronized void clear()
    {
        // Both structures are cleared together under the lock, so no map entry is left pointing
        // into an emptied list.
        map.clear();
        list.clear();
    }
 
    public static void main(String[] args)
    {
        // Demo with capacity 5: after keys "0" to "6" are set, the list is 6,5,4,3,2, and reading
        // "2" makes it 2,6,5,4,3. Setting "7", "8" and "9" then evicts "3", "4" and "5", so "2"
        // survives as 9,8,7,2,6.
        int capacity = 5;
        LRUCache cache = new LRUCache(capacity);
        for (int i = 0; i < 2*capacity; i++)
        {
            cache.set(i+"", i);
            if (i == 6)
            {
                cache.get("2");
            }
        }
    }
    
    /**
     * node list implemation
     */
    static class NodeList<T> implements List<T>, Serializable
    {
        private static final long serialVersionUID = 3842090464702619612L;
        
        /**
         * Read once when NodeList is first initialized; when true, every structural change logs
         * the whole list through print.
         */
        private static final boolean DEBUG = Configure.getInstance().getBooleanValue("logic", "memory.cache.debug");
        
        /**
         * A node is linked into a list only while both pre and next are set; remove(Node) clears
         * both, and this is how a detached node is recognized.
         */
        static class Node<T> implements Serializable
        {
            private static final long serialVersionUID = 8921992728149852386L;
            
            T obj = null;
            
            Node<T> pre = null;
            Node<T> next = null;
        }
        
        /**
         * size, head and tail are transient. writeObject writes them as a count followed by the
         * element values, and readObject rebuilds them.
         */
        private transient int size = 0;

        /**
         * head and tail are empty sentinel nodes, and real elements always sit strictly between
         * them, so insertion and unlinking never special-case the ends.
         */
        private transient Node<T> head = new Node<T>();

        private transient Node<T> tail = new Node<T>();

        public NodeList()
        {
            clear();
        }
        
        private void writeObject(ObjectOutputStream s) throws IOException
        {
            s.defaultWriteObject();
            // The count goes first so readObject knows how many element objects follow.
            s.writeInt(size);
            for (Node<T> x = head.next; x != null && x != tail; x = x.next)
            {
                s.writeObject(x.obj);
            }
        }
        
        @SuppressWarnings("all")
        private void readObject(ObjectInputStream s) throws IOException,
                ClassNotFoundException
        {
            s.defaultReadObject();
            
            int sz = s.readInt();
            // Deserialization leaves the transient sentinels null, so clear recreates them before
            // any nodes are appended. Appending before tail keeps the written order.
            clear();
            
            for (int i = 0; i < sz; i++)
            {
                Node<T> node = new Node<T>();
                try
                {
                    node.obj = (T) s.readObject();
                }
                catch (Exception e)
                {
                    System.out.println(i);
                    throw e;
                }
                addBefore(tail, node);
            }
        }
        
        /**
         * remove the last node in list
         */
        public T removeLast()
        {
            // tail.pre equal to head means the list is empty.
            if (tail.pre == head)
            {
                return null;
            }
            
            // Unlinks the node just before the tail sentinel and returns its element, which
            // LRUCache treats as the least recently used entry.
            Node<T> old = tail.pre;
            Node<T> prepre = old.pre;
            prepre.next = tail;
            tail.pre = prepre;
            
            size--;
            return old.obj;
        }
        
        /**
         * get first available node
         * @return null when no node can be available
         */
        public Node<T> getFirstNode()
        {
            // Both helpers return null instead of a sentinel, so callers can loop until null.
            return head.next == tail || head.next == null ? null : head.next;
        }
        
        /**
         * get node's next available node
         * @return null when node can be not available
         */
        public Node<T> getNextNode(Node<T> node)
        {
            return node == null || node.next == null || node.next == tail ? null
                    : node.next;
        }
        
        @Override
        public int size()
        {
            return size;
        }
        
        @Override
        public boolean isEmpty()
        {
            return size == 0;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public boolean contains(Object o)
        {
            Node<T> point = head.next;
            while (point != null && point != tail)
            {
                // Matching is by identity or equals, so a null argument matches a null element.
                if (o == point.obj || ((o != null && o.equals(point.obj))))
                {
                    return true;
                }
                point = point.next;
            }
            return false;
        }
        
        @Override
        public Iterator<T> iterator()
        {
            return null;
        }
        
        @Override
        public Object[] toArray()
        {
            return null;
        }
        
        @Override
        public <T> T[] toArray(T[] a)
        {
            return null;
        }
        
        /**
         * add node before the {@code beforeNode}
         */
        private Node<T> addBefore(Node<T> beforeNode, Node<T> node)
        {
            // A beforeNode with no predecessor is the head sentinel or a detached node; nothing is
            // inserted and null is returned.
            Node<T> pre = beforeNode.pre;
            if (pre == null)
            {
                return null;
            }
            
            pre.next = node;
            node.pre = pre;
            
            node.next = beforeNode;
            beforeNode.pre = node;
            
            size++;

            print();
            
            return node;
        }
        
        /**
         * move node to first
         * @return true move success, false when node is null
         */
        public boolean moveToFirst(Node<T> node)
        {
            // The node is unlinked first and then reinserted before the current first element,
            // that is, directly after head.
            boolean res = remove(node);
            if (!res)
            {
                return false;
            }
            
            Node<T> n = addBefore(head.next, node);
            return n != null;
        }
        
        public Node<T> addLast(T e)
        {
            Node<T> node = new Node<T>();
            node.obj = e;
            return addBefore(tail, node);
        }
        
        public Node<T> addFirst(T e)
        {
            Node<T> node = new Node<T>();
            node.obj = e;
            // Inserting before head.next places the element right after the head sentinel, even
            // when the list is empty and head.next is tail.
            return addBefore(head.next, node);
        }
        
        @Override
        public boolean add(T e)
        {
            return addLast(e) != null;
        }
        
        /**
         * remove an node which belongs this list
         */
        public boolean remove(Node<T> node)
        {
            if (node == null)
            {
                return false;
            }
            
            // A node without both links is not part of the list, so removal falls back to matching
            // by value.
            if (node.pre == null || node.next == null)
            {
                return remove(node.obj);
            }
            
            Node<T> pre = node.pre;
            Node<T> next = node.next;
            pre.next = next;
            next.pre = pre;
            
            node.pre = node.next = null;
            
            size--;
            
            print();
            
            return true;
        }
        
        @Override
        public boolean remove(Object o)
        {
            Node<T> point = head.next;
            while (point != null && point != tail)
            {
                // Every node whose element matches is unlinked, not only the first, and true is
                // returned whether or not any matched.
                if (o == point.obj || ((o != null && o.equals(point.obj))))
                {
                    Node<T> pre = point.pre;
                    Node<T> next = point.next;
                    pre.next = next;
                    next.pre = pre;
                    size--;
                }
                
                point = point.next;
            }

            print();
            
            return true;
        }
        
        @Override
        public boolean containsAll(Collection<?> c)
        {
            return false;
        }
        
        @Override
        public boolean addAll(Collection<? extends T> c)
        {
            return false;
        }
        
        @Override
        public boolean addAll(int index, Collection<? extends T> c)
        {
            return false;
        }
        
        @Override
        public boolean removeAll(Collection<?> c)
        {
            return false;
        }
        
        @Override
        public boolean retainAll(Collection<?> c)
        {
            return false;
        }
        
        @Override
        public void clear()
        {
            // head and tail are null only after deserialization skipped the field initializers;
            // otherwise the existing sentinels are reused.
            if (head == null)
            {
                head = new Node<T>();
            }

            if (tail == null)
            {
                tail = new Node<T>();
            }
            
            head.next = tail;
            tail.pre = head;
            size = 0;
            
            print();
        }
        
        @Override
        public T get(int index)
        {
            // Out-of-range indexes return null. Otherwise the walk from the first element counts
            // index down to zero, so the cost grows with the index.
            if (index < 0 || index >= size)
            {
                return null;
            }
            
            Node<T> point = head.next;
            while (point != null && point != tail && index >= 0)
            {
                if (index == 0)
                {
                    return point.obj;
                }
                index--;
                point = point.next;
            }
            
            return null;
        }
        
        @Override
        public T set(int index, T element)
        {
            // Uses the same bounds and walk as get, replaces the element in place and returns the
            // previous one.
            if (index < 0 || index >= size)
            {
                return null;
            }
            
            Node<T> point = head.next;
            while (point != null && point != tail && index >= 0)
            {
                if (index == 0)
                {
                    T old = point.obj;
                    point.obj = element;
                    return old;
                }
                index--;
                point = point.next;
            }
            
            print();
            
            return null;
        }
        
        @Override
        public void add(int index, T element)
        {
            if (index < 0 || index > size)
            {
                return;
            }
            
            // index == size reaches the tail sentinel, so the element is appended before it.
            Node<T> point = head.next;
            while (point != null && index >= 0)
            {
                if (index == 0)
                {
                    Node<T> node = new Node<T>();
                    node.obj = element;
                    addBefore(point, node);
                    return;
                }
                index--;
                point = point.next;
            }
        }
        
        @Override
        public T remove(int index)
        {
            return null;
        }
        
        @Override
        public int indexOf(Object o)
        {
            return 0;
        }
        
        @Override
        public int lastIndexOf(Object o)
        {
            return 0;
        }
        
        @Override
        public ListIterator<T> listIterator()
        {
            return null;
        }
        
        @Override
        public ListIterator<T> listIterator(int index)
        {
            return null;
        }
        
        @Override
        public List<T> subList(int fromIndex, int toIndex)
        {
            return null;
        }
        
        public void print()
        {
            // The log text is built only when DEBUG is on, so with debugging off a structural
            // change costs nothing extra.
            if (DEBUG)
            {
                StringBuffer sb = new StringBuffer();
                sb.append(String.format("[size: %d] [list:", size));
                Node<T> point = head.next;
                while (point != null && point != tail)
                {
                    sb.append(" " + point.obj.toString());
                    point = point.next;
                }
                sb.append("]");
                L.log.debug(sb.toString());
            }
        }
        
        public static void main(String[] args)
        {
            // After the adds the list is 0,1,2,3,4,5,6,7,8,6,6. Removing node1 unlinks only the
            // first 6; removing the value 6 unlinks the other two, and removing 4 leaves
            // 0,1,2,3,5,7,8.
            NodeList<Integer> list = new NodeList<Integer>();
            list.add(1);
            list.add(2);
            list.add(3);
            list.add(4);
            list.add(5);
            list.addFirst(0);
            Node<Integer> node1 = list.addLast(6);
            list.addLast(7);
            list.addLast(8);
            list.addLast(6);
            list.addLast(6);
            list.remove(node1);
            list.remove(new Integer(6));
            list.remove(new Integer(4));
        }
    }

    @Override
    public void setCapacity(int capacity)
    {
        // A smaller capacity takes effect at the next set, whose loop evicts from the tail until
        // the list is below it.
        this.capacity = capacity;
    }
}
