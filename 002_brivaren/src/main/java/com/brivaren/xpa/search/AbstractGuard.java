package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Cache;

import java.io.IOException;
import java.security.Guard;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An appropriate superclass for any guard that results in network
 * activity.  It caches both positive (ALLOWED) and negative
 * (an exception) results for a time.
 *
 */
public abstract class AbstractGuard implements Guard, SearchResultKeyGen {
	
	private static Log log = LogFactory.getLog(AbstractGuard.class);
	
	/**
	 * The capacity and lifetime are read from the static defaults when each guard is constructed,
	 * so changing CACHE_CAPACITY or CACHE_LIFETIME later affects only guards built afterwards.
	 */
	private Cache cache = new Cache(CACHE_CAPACITY, CACHE_LIFETIME);
	
	/**
	 * The maximum number of items in the results cache.
	 * @see #getCacheCapacity
	 * @see #setCacheCapacity
	 */
	public static int CACHE_CAPACITY = 1024;
	
	/**
	 * The maximum amount of time, in milliseconds, that a result is kept
	 * in the cache.
	 * @see #getCacheLifetime
	 * @see #setCacheLifetime
	 */
	public static long CACHE_LIFETIME = 1000 * 60 * 5;
	
	/** Indicates successful guard check. */
	protected final static SecurityException ALLOWED = new SecurityException("ALLOWED");
	
	/**
	 * Constructs a new AbstractGuard with default settings.
	 * @see #CACHE_CAPACITY
	 * @see #CACHE_LIFETIME
	 */
	protected AbstractGuard() {
	}
	
	public synchronized Object clone() throws CloneNotSupportedException {
		AbstractGuard clone = (AbstractGuard) super.clone();
		// Without a new cache, super.clone would leave the clone sharing this cache, so results
		// recorded by one guard would be served by the other.
		clone.cache = new Cache(getCacheCapacity(), getCacheLifetime());
		return clone;
	}
	
	/**
	 * Imposes the access check.  Cached access results are applied if they
	 * are available and recorded if not.<p>
	 *
	 * It is highly advisable to call this method with SearchResult objects
	 * as results from this method are specifically cached keyed by URL.
	 *
	 * @throws SecurityException if the guard check fails
	 * @see SearchResultKeyGen
	 */
	public void checkGuard(Object obj) throws SecurityException {
		if ((obj != null) && !(obj instanceof SearchResult)) {
		log.warn(
				  "AbstractGuard is designed for SearchResult, not "
				  + obj.getClass().getName());
		}
		
		String key = getKey(obj);
		// Entries are either the ALLOWED sentinel or the SecurityException recorded for a denial.
		SecurityException se = (SecurityException) cache.get(key);
		if (se != null) {
			// ALLOWED is compared by identity and is only a marker; it is never thrown.
			if (se == ALLOWED) return;
		// The same cached exception instance is rethrown to every caller with this key, so its
		// stack trace is refreshed to show the current caller.
		throw (SecurityException) se.fillInStackTrace();
		}
		
		try {
			checkGuardUncached(obj);
			cache.put(key, ALLOWED);
		}
		catch (SecurityException e) {
		// Denials are cached like successes, so a denied URL makes no network request again until
		// its entry expires or is removed.
		cache.put(key, e);
		throw (SecurityException) e.fillInStackTrace();
		}
		catch (IOException e) {
		// IO failures are not cached
		throw new SecurityException("" + e);
		}
	}
	
	/**
	 * Equivalent to sr.getURLString() except that IOExceptions
	 * are squashed.
	 * @return null if sr is null, sr.getURLString() if available, else sr.toString()
	 * @see SearchResultKeyGen
	 */
	public String getKey(SearchResult sr) {
		if (sr == null) return null;
		try {
		return sr.getURLString();
		}
		catch (IOException ignored) {
		// If the URL cannot be obtained, the result's string form is the key, so such results are
		// cached under a different key than their URL.
		return sr.toString();
		}
	}
	
	/** Equivalent to getKey((SearchResult) obj) if obj is a SearchResult. */
	public String getKey(Object obj) {
		if (obj == null) return null;
		if (obj instanceof SearchResult) return getKey((SearchResult) obj);
		// Objects that are not SearchResults are keyed by toString, so distinct objects with equal
		// strings share one cached result.
		return obj.toString();
	}
	
	/**
	 * The concrete access check, called only on cache misses.  It is advisable
	 * for subclasses to diligently check for interrupted status and allow
	 * InterruptedIOExceptions.
	 * @see Thread#interrupted
	 * @param obj the second argument to {@link Guard#checkGuard}
	 * @throws SecurityException for any denied access
	 * @throws IOException for any unusual problem like a failed name lookup
	 */
	protected abstract void checkGuardUncached(Object obj) throws SecurityException, IOException;
	
	/**
	 * Allows unsynchronized access to the cache state inside
	 * synchronized code.
	 */
	protected Map cacheMap() { return cache; }
	
	/** Clears the cache */
	public void clear() {
		if (log.isDebugEnabled())
		log.debug("clearing cache of " + cache.size() + " results.");
		cache.clear();
	}
	
	public String toString() {
		return getClass().getName() + "()";
	}
	
	/**
	 * Returns the current cache capacity.
	 * @return the value most recently set or {@link #CACHE_CAPACITY}.
	 * @see #setCacheCapacity
	 */
	public int getCacheCapacity() { return cache.getCapacity(); }
	
	/**
	 * Sets the maximum capacity of the result cache.
	 * @param newCap the number of items allowed in the result cache.
	 * @see #getCacheCapacity
	 */
	public void setCacheCapacity(int newCap) {
		cache.setCapacity(newCap);
	}
	
	/**
	 * Returns the current cache lifetime.
	 * @return the value most recently set or {@link #CACHE_LIFETIME}.
	 * @see #setCacheLifetime
	 */
	public long getCacheLifetime() { return cache.getLifetime(); }
	
	/**
	 * Sets the maximum number of milliseconds to keep an item in the cache.
	 * @param theLifetime the new maximum lifetime to set in milliseconds.
	 * @see #getCacheLifetime
	 */
	public void setCacheLifetime(long theLifetime) {
		cache.setLifetime(theLifetime);
	}
	
}
