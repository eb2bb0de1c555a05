/*
 * Tests LRUCache and SimpleMemoryCache through set, get, getMulti and remove, including Java
 * serialization. roundTrip writes a cache to bytes and reads back a copy. keys flattens getMulti
 * results into "key=value" text so that order can be compared.
 */
package com.bradaren.framework.cache;

import static org.junit.Assert.*;

import com.bradaren.framework.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CacheTest {
    @SuppressWarnings("unchecked")
    static <T extends Cache> T roundTrip(T cache) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(cache);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    static String keys(List<Pair<String, Integer>> pairs) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, Integer> p : pairs) {
            sb.append(p.getFirst()).append('=').append(p.getSecond()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void lruEvictsLeastRecentlyUsedAndKeepsKeyOrder() {
        // Capacity 5. After 6 is set the cache holds 2..6, and reading 2 makes it the most recent.
        // So 7, 8 and 9 evict 3, 4 and 5, leaving 2, 6, 7, 8 and 9.
        LRUCache cache = new LRUCache(5);
        for (int i = 0; i < 10; i++) {
            cache.set(i + "", i);
            if (i == 6) {
                assertEquals(Integer.valueOf(2), cache.get("2"));
            }
        }
        String[] ten = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        List<Pair<String, Integer>> all = cache.getMulti(ten);
        assertEquals("2=2 6=6 7=7 8=8 9=9", keys(all));
        // Missing keys are dropped and the requested order is kept, so 9 comes before 2.
        assertEquals("9=9 2=2", keys(cache.<Integer>getMulti(new String[] { "9", "missing", "2" })));
        // overwriting a present key in a full cache evicts nothing else
        cache.set("7", 70);
        assertEquals("2=2 6=6 7=70 8=8 9=9", keys(cache.<Integer>getMulti(ten)));
    }

    @Test
    public void lruDropsExpiredEntryOnRead() {
        LRUCache cache = new LRUCache(2);
        cache.set("kept", 2, null);
        // The expiry one millisecond in the past makes get return null and drop "old". "kept" was
        // set with a null expiry and stays readable.
        cache.set("old", 1, new Date(System.currentTimeMillis() - 1));
        assertNull(cache.get("old"));
        // the expired entry left the list, so a third key evicts nothing
        cache.set("new", 3);
        assertEquals(Integer.valueOf(2), cache.get("kept"));
        assertEquals(Integer.valueOf(3), cache.get("new"));
    }

    @Test
    public void lruWrittenOutAndReadBackKeepsEntriesAndOrder() throws Exception {
        LRUCache cache = new LRUCache(3);
        cache.set("a", 1);
        cache.set("b", 2);
        cache.set("c", 3);
        cache.get("a");
        // The copy must keep recency order as well as the entries; otherwise d would evict a
        // rather than b.
        LRUCache copy = roundTrip(cache);
        copy.set("d", 4);
        // b was the least recently used before writing, so it is evicted after reading back
        assertEquals("a=1 c=3 d=4", keys(copy.<Integer>getMulti(new String[] { "a", "b", "c", "d" })));
    }

    @Test
    public void simpleMemoryCacheFollowsItsMainAndSerializes() throws Exception {
        // Capacity 1: overwriting "key" keeps one entry, while setting "key1" displaces "key".
        SimpleMemoryCache cache = new SimpleMemoryCache(1);
        assertTrue(cache.set("key", "value"));
        assertNull(cache.get("key1"));
        assertEquals("value", cache.get("key"));
        cache.set("key", "value2");
        assertEquals("value2", cache.get("key"));
        cache.set("key1", "value1");
        assertEquals("value1", cache.get("key1"));
        assertNull(cache.get("key"));

        SimpleMemoryCache copy = roundTrip(cache);
        assertEquals("value1", copy.get("key1"));

        // This remove acts on the original only, after the copy was taken.
        cache.remove("key1");
        assertEquals(Arrays.asList(null, null), Arrays.asList(cache.get("key1"), cache.get("key")));
    }
}
