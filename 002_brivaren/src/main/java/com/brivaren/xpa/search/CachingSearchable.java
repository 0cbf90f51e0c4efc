package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Implements a simple search-results-list cache.
 * Recent search results are cached, to improve the performance
 * of some operations (particularly paging through results).
 * Cached result lists are threadsafe, even if the base result
 * list is not.
 * <p>
 * This searchable has two properties that can be tuned
 * to improve performance or conserve memory:
 * <table>
 * <tr><td>cacheCapacity<td>Specifies the number of entries in the cache
 * <tr><td>cacheLifetime<td>Specifies the maximum lifetime of entries in the cache
 * </table>
 */
public class CachingSearchable
extends SearchableWrapper
implements Serializable {

    /**
     * The configured capacity, kept equal to whatever the cache reports back after each setter
     * call.
     */
    private int cacheCapacity = CACHE_CAPACITY;
    private long cacheLifetime = CACHE_LIFETIME;
    /**
     * Transient, so the cache is never serialized; readObject builds a new one, because Java does
     * not run this initializer on deserialization.
     */
    private transient Cache cache = new Cache(CACHE_CAPACITY,CACHE_LIFETIME);
    
    public CachingSearchable() {
    }

    public CachingSearchable(Searchable searchable) {
        setSearchable(searchable);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        cache = new Cache(cacheCapacity,cacheLifetime);
        // Passing the restored values through the setters stores back what the new cache reports,
        // so the fields match the live cache.
        setCacheCapacity(cacheCapacity);
        setCacheLifetime(cacheLifetime);
    }
    
    public void setSearchable(Searchable baseSearchable) {
        // The cache is replaced only when a searchable was already set, so the constructor keeps
        // the initial cache. Otherwise lists cached from the old searchable could be returned for
        // the new one.
        if (this.baseSearchable != null) {
            // wipe out the cache when the searchable changes
            cache = new Cache(cacheCapacity,cacheLifetime);
        }
        super.setSearchable(baseSearchable);
    }
    
    public SearchResultList search(Query query)
    throws QueryNotSupportedException, IOException
    {
        if (baseSearchable == null) {
            throw new IllegalStateException("no Searchable");
        }
        // A cache hit returns the same list instance to every caller that passes this query.
        SearchResultList rl 
            = (SearchResultList) cache.get(query);
        if (rl == null) {
            // The wrapper keeps a reference to this searchable so that it can evict itself from
            // the cache if the base list fails.
            rl = new CachedSearchResultList(this,baseSearchable.search(query));
            cache.put(query,rl);
        }
        return rl;
    }
    
    /**
     * A cached search result list.
     */
    private static class CachedSearchResultList
    extends SearchResultListWrapper {
        
        private final CachingSearchable outer;
        
        /**
         * Wraps a search result list for storing in the cache.
         */
        public CachedSearchResultList(CachingSearchable outer, 
                                      SearchResultList srl)
        {
            super(srl);
            this.outer = outer;
        }

        /**
         * Removes this result list from the cache.
         */
        private void handleException(Exception e) {
            // The failed list is dropped so that the next search for the same query runs against
            // the base searchable again. The exception itself is not used.
            outer.cache.removeObject(this);
        }
        
        public Collection getRelatedTopics() throws IOException {
            try {
                return super.getRelatedTopics();
            }
            catch (IOException e) {
                handleException(e);
                throw e;
            }
        }
        
        public int getDocCount() throws IOException {
            try {
                return super.getDocCount();
            }
            catch (IOException e) {
                handleException(e);
                throw e;
            }
        }
        
        public int getResultCount() throws IOException {
            try {
                return super.getResultCount();
            }
            catch (IOException e) {
                handleException(e);
                throw e;
            }
        }
        
        public Map getTermDFs() throws IOException {
            try {
                return super.getTermDFs();
            }
            catch (IOException e) {
                handleException(e);
                throw e;
            }
        }
        
        /**
         * get rethrows after eviction, but size and isEmpty report an empty list instead of
         * throwing.
         */
        public Object get(int n) {
            try {
                return super.get(n);
            }
            catch (XPARuntimeException e) {
                handleException(e);
                throw e;
            }
        }
        
        public int size() {
            try {
                return super.size();
            }
            catch (XPARuntimeException e) {
                handleException(e);
                return 0;
            }
        }
        
        public boolean isEmpty() {
            try {
                return super.isEmpty();
            }
            catch (XPARuntimeException e) {
                handleException(e);
                return true;
            }
        }
    }

    /**
     * Returns the cache capacity.
     */
    public int getCacheCapacity() {
        synchronized (cache) {
            return cacheCapacity;
        }
    }
    
    /**
     * Sets the cache capacity.
     * Sets the maximum number of search-results lists
     * that can be stored in the cache.
     */
    public void setCacheCapacity(int capacity) {
        synchronized (cache) {
            cache.setCapacity(capacity);
            // The value the cache reports is stored rather than the argument, so the getter shows
            // what the cache actually uses.
            cacheCapacity = cache.getCapacity();
        }
    }
    
    /**
     * Returns the maximum lifetime of a cached search result list, in milliseconds.
     */
    public long getCacheLifetime() {
        synchronized (cache) {
            return cacheLifetime;
        }
    }
    
    /**
     * Sets the maximum lifetime of a cached search result list, in milliseconds.
     */
    public void setCacheLifetime(long cacheLifetime) {
        synchronized (cache) {
            cache.setLifetime(cacheLifetime);
            // The value the cache reports is stored rather than the argument, so the getter shows
            // what the cache actually uses.
            this.cacheLifetime = cache.getLifetime();
        }
    }
 
    /**
     * Removes all entries from the cache.
     */
    public void clear() {
        cache.clear();
    }
    

    // CONSTANTS
    
    public static final int CACHE_CAPACITY = 1024;
    /**
     * 1000 * 60 * 5 = 300000 milliseconds.
     */
    public static final long CACHE_LIFETIME = 1000 * 60 * 5; // 5 minutes
    
    
}
