package com.brivaren.xpa.internal;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of bounded size whose entries expire.  Once more than
 * <code>capacity</code> entries are held, the least recently used
 * ones are dropped; an entry older than <code>lifetime</code>
 * milliseconds is no longer returned by <code>get</code>.
 * A lifetime of <code>Long.MAX_VALUE</code> means entries never expire.
 * <p>
 * All methods lock on the cache itself, so callers that need several
 * calls to act as one, or that iterate <code>entrySet()</code>, lock on
 * the cache too.
 */
public class Cache extends AbstractMap {

    /**
     * A stored value and the time it was put.
     */
    private static final class Item {
        final Object value;
        final long stored;

        Item(Object value, long stored) {
            this.value = value;
            this.stored = stored;
        }
    }

    /**
     * Keys to Items in access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap items = new LinkedHashMap(16, 0.75f, true);

    private int capacity;
    private long lifetime;

    /**
     * Create an empty cache.
     *
     * @param capacity the largest number of entries kept
     * @param lifetime milliseconds an entry stays valid after it is put
     */
    public Cache(int capacity, long lifetime) {
        setCapacity(capacity);
        setLifetime(lifetime);
    }

    /**
     * Returns the value stored under the key, or <code>null</code> if there
     * is none or it has expired.  An expired entry is removed.
     */
    public synchronized Object get(Object key) {
        Item item = (Item) items.get(key);
        if (item == null) {
            return null;
        }
        // Compared as an age, so that a lifetime of Long.MAX_VALUE cannot overflow.
        if (System.currentTimeMillis() - item.stored > lifetime) {
            items.remove(key);
            return null;
        }
        return item.value;
    }

    /**
     * Stores the value under the key, timed from now, and drops the least
     * recently used entries beyond the capacity.
     *
     * @return the value stored before under the key, or <code>null</code>
     */
    public synchronized Object put(Object key, Object value) {
        Item old = (Item) items.put(key, new Item(value, System.currentTimeMillis()));
        trim();
        return old == null ? null : old.value;
    }

    /**
     * Removes every entry whose value is the given object itself.
     * Values are compared by identity, never with <code>equals</code>.
     */
    public synchronized void removeObject(Object value) {
        for (Iterator it = items.values().iterator(); it.hasNext(); ) {
            if (((Item) it.next()).value == value) {
                it.remove();
            }
        }
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Returns the largest number of entries kept.
     */
    public synchronized int getCapacity() {
        return capacity;
    }

    /**
     * Sets the largest number of entries kept; a negative capacity is taken
     * as 0.  Entries beyond the new capacity are dropped at once.
     */
    public synchronized void setCapacity(int capacity) {
        this.capacity = Math.max(0, capacity);
        trim();
    }

    /**
     * Returns the number of milliseconds an entry stays valid.
     */
    public synchronized long getLifetime() {
        return lifetime;
    }

    /**
     * Sets the number of milliseconds an entry stays valid;
     * <code>Long.MAX_VALUE</code> keeps entries until they are evicted.
     */
    public synchronized void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Returns a live view of the entries, holding the values as they were put.
     * Its iterator supports <code>remove</code>.  Iterate it while locked on
     * this cache.
     */
    public Set entrySet() {
        return new AbstractSet() {
            public Iterator iterator() {
                final Iterator it = items.entrySet().iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Object next() {
                        Map.Entry entry = (Map.Entry) it.next();
                        return new SimpleImmutableEntry(entry.getKey(),
                                                        ((Item) entry.getValue()).value);
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            public int size() {
                return Cache.this.size();
            }
        };
    }

    /**
     * Drops least recently used entries until the capacity is met.
     */
    private void trim() {
        Iterator it = items.keySet().iterator();
        while (items.size() > capacity) {
            it.next();
            it.remove();
        }
    }
}
