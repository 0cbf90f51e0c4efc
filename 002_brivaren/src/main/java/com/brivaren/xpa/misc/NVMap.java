package com.brivaren.xpa.misc;

import com.brivaren.HTTPClient.NVPair;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * You can store and retrieve values by name in this,  Like a hashtable,
 * but there is no hashing.
 * 
 * <P>
 * To use the class, collect your values using  put,  then when all collected up use getNVPairs.
 * 
 * <P>
 * The colleciton is not thread safe.   All operations on the class must be done by one thread.
 * You may build the NVPairs in one thread, then submit them to another.
 * 
 * <P>
 * There is no provision for nulls.  A null value is different from an
 * absent value.  
 */
public final class NVMap extends AbstractMap implements Map, Cloneable, Serializable {
    /**
     * The total number of NVPairs in the array.
     * Note:  A map may contain fewer pairs than the length of the array
     * but never more.
     */
    int count;
    
    /**
     * The pairs in the map.  The length of this is the maximum
     * size the map NVS.  Only the first "count" NVS 
     * are present in the map.
     *
     * @see     #put
     */
    private NVPair pairs[];
    
    /**
     * Constructs a new, empty Map with the specified initial 
     * capacity.
     *
     * @param      initialCapacity   the initial number of pairs.
     */
    public NVMap(int initialCapacity) {
        if (initialCapacity<0)
            throw new IllegalArgumentException("Illegal Initial Capacity: "+
                                                   initialCapacity);
        // A capacity of 0 is allowed. The first put then grows the array to one slot.
        pairs = new NVPair[initialCapacity];
    }
    
    /**
     * Constructs a new, empty map with a default capacity.
     */
    public NVMap() {
        this(10);
    }
    
    /**
     * Constructs a new map with the same mappings as the given
     * map.
     */
    public NVMap(Map t) {
        // Sizing to t.size() means putAll never has to grow the array. Every key and value of t
        // must be a String, since put casts them.
        this(t.size());
        putAll(t);
    }
    
    
    //I think I need to override clone because I was storing the backing collection
    //along with the original.
    public synchronized Object clone() throws CloneNotSupportedException
        {
            // super.clone copies field references, so the clone would share this array. It gets
            // its own array and its own NVPair copies instead. Slots past count are null and stay
            // null.
            NVPair[] pairs = this.pairs;
            NVMap clone = (NVMap)super.clone();
            clone.count = count;
            clone.pairs = new NVPair[pairs.length];
            // The cached entry set is bound to the map that made it. Clearing it makes the clone
            // build its own view instead of reading the original.
            clone.entrySet = null;
            
            for (int idx=0;idx<pairs.length;idx++)
                {
                    NVPair p = pairs[idx];
                    if (null != p)
                        clone.pairs[idx] = new NVPair (p.getName(), p.getValue());
                }
            return clone;
        }
    
    public Object put(Object key, Object value)
        {
            // Keys and values must be Strings or the cast throws ClassCastException. A null key
            // throws NullPointerException at the equals below. Lookup is a linear scan, so put
            // costs O(count).
            String s = (String) key;
            int count = this.count;
            NVPair[] pairs = this.pairs;
            
            // Check if key already exists
            for (int i=0; i < count; i++) {
                NVPair p = pairs[i];
                if (s.equals(p.getName())) {
                    // The old NVPair is replaced rather than changed, so Entry objects still
                    // holding it keep the old value.
                    pairs[i] = new NVPair (s, (String) value);  // Replace the existing NVPair
                    return p.getValue();
                }
            }
            
            // Any gaps in pairs array? If not, grow it.
            if (count == pairs.length) {
                // Doubling keeps appends cheap on average. The max with 1 handles a zero-length
                // array, giving capacities 0, 1, 2, 4, 8.
                NVPair tmp[] = new NVPair[Math.max(count*2, 1)];
                for (int i=0; i < count; i++)
                    tmp[i] = pairs[i];
                pairs = tmp;
                this.pairs = pairs;
            }
            
            // Create new NVPair and add it to the end of the array
            pairs[count++] = new NVPair (s, (String) value);
            this.count = count;
            return null;
        }
    
    private Set entrySet;
    
    /**
     *	Returns the set of entries in the map.  All items in the set have the type Map.Entry.
     */
    public Set entrySet() {
        if (entrySet==null) {
            entrySet = new AbstractSet() {
                public Iterator iterator() {
                    return new Itr();
                }
                public int size() {
                    // Reads count live, so the set tracks later puts and removals.
                    return count;
                }
            };
        }
        return entrySet;
    }
    
    private  final class Entry implements Map.Entry {
        private NVPair pair;
        
        
        Entry (NVPair pair) {
            this.pair = pair;
        }
        
        public Object getKey() {
            return pair.getName();
        }
        
        public Object getValue() {
            return pair.getValue();
        }
        
        /**
         *	Compare two entries.
         */
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;

            final NVMap.Entry that = (NVMap.Entry) o;

            if (!pair.getName().equals(that.pair.getName()))
                return false;

            if (pair.getValue() == null ? that.pair.getValue() != null
                : !pair.getValue().equals(that.pair.getValue()))
                return false;

            return true;
        }
        
        /**
         * Name hash XOR value hash, with a null part counting as 0.
         */
        public int hashCode() {
            String name = pair.getName();
            String value = pair.getValue();
            return 
                (name==null ? 0 : name.hashCode())
                ^ (value==null ? 0: value.hashCode());
        }
        
        /**
         * put swaps in a new NVPair, so this entry looks it up again to stay current. Returns the
         * value that was replaced.
         */
        public Object setValue(Object value) {
            //return the old value
            String name =  pair.getName();
            //do a put
            Object oldValue = put (name, value);
            //find the new pair
            final int count = NVMap.this.count;
            final NVPair[] pairs = NVMap.this.pairs;
            for (int i=0; i<count; i++)
                {
                    NVPair p = pairs[i];
                    if (name == p.getName()) {
                        this.pair = pairs[i];
                        break;
                    }
                }
            return oldValue;
        }
        
    }
    
    final class Itr implements Iterator{
        
        Itr () {}
        
        
        /**	Index of the next map Entry to return. */
        private int n = 0;

        /**
         *	Index of the last map Entry returned.
         *	Value must be >-1 or illeagal state exception
         */
        private int m = -1;                         //index of last map returned.
        
        
        public boolean hasNext() {
            return n < count;
        }
        
        public Object next() {
            final int n = this.n;
            if (n>=count) {
                this.m = -1;
                throw new NoSuchElementException();
            }
            this.m = n;
            this.n = n+1;
            
            return new Entry(pairs[n]);
        }
        
        public void remove() {
            final int m =  this.m;
            // m is cleared below, so a second remove without a next in between throws
            // IllegalStateException.
            if (m<0) throw new IllegalStateException();
            this.m = -1;
            int count = NVMap.this.count;
            if (m<count) {
                NVPair[] pairs = NVMap.this.pairs;
                // Shift later pairs down one so the live pairs stay packed in the first count
                // slots, then null the freed slot. The next pair now sits at m, so n steps back.
                for (int j=m+1;j<count;j++)
                    {
                        pairs[j-1]=pairs[j];
                    }
                pairs[--count]=null;
                NVMap.this.count = count;
                this.n = m;
            }
        }
    }
    /**
     *	Convert this map to an array of NVPair.
     */
    public NVPair[] getNVPairs () {
        // The result has exactly count slots, zero for an empty map. It is a new array, so writing
        // into it does not change the map, but the NVPair objects themselves are shared.
        final int count = this.count;
        final NVPair[] pairs = this.pairs;
        NVPair[] result = new NVPair[count];
        for (int i=0;i<count;i++)  //this is the safe way to do it.
            result[i] = pairs[i];
        return result;
    }
}
