/*
 * Checks how Cache evicts entries once it is over capacity and how it removes them. One test fills
 * a two-entry cache and shows that reading an entry keeps it from being evicted. The other removes
 * a value by identity and then removes an entry through the entry-set iterator.
 */
package com.brivaren.xpa.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class CacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntryBeyondCapacity() {
        Cache cache = new Cache(2, Long.MAX_VALUE);
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading "a" leaves "b" as the least recently used entry, so putting "c" as the third
        // entry evicts "b".
        cache.get("a");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals(2, cache.size());
    }

    @Test
    public void removesEntriesByIdentityAndThroughTheEntrySet() {
        Cache cache = new Cache(10, Long.MAX_VALUE);
        ArrayList list = new ArrayList();
        ArrayList equalList = new ArrayList();
        cache.put("q1", list);
        cache.put("q2", list);
        cache.put("q3", equalList);
        cache.put("http://host/", "allowed");
        // list and equalList are equal but distinct objects. removeObject drops q1 and q2, which
        // hold list itself, and keeps q3, so two of the four entries remain.
        cache.removeObject(list);
        assertEquals(2, cache.size());
        assertSame(equalList, cache.get("q3"));

        // The test walks the entry set while holding the cache's own lock.
        synchronized (cache) {
            for (Iterator it = cache.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                if ("allowed".equals(entry.getValue())) {
                    it.remove();
                }
            }
        }
        // The null lookup shows that it.remove() took the entry out of the cache itself, not just
        // out of a copy.
        assertNull(cache.get("http://host/"));
        assertEquals(1, cache.size());
    }
}
