package com.brivaren.xpa.server;

import java.io.PrintStream;
import java.util.Map;

/**
 * Simple counters for keeping track of server statistics.
 * PerformanceCounters collects statistics for successful connections,
 * bad connections, cache size and cache hits, per plugin.
 * Each counter can also be given its own log stream.
 */
public interface PerformanceCounters
{
    /**
     * Keys of the per-type sub-maps returned by getAllStats. Interface fields are implicitly
     * public, static and final. Because these are compile-time constants, callers compile the
     * string values into their own code. Changing a value therefore also requires recompiling
     * every caller, or they will keep looking up the old key.
     */
    public String SUCC_CONN_STATKEY = "succ_conn";
    public String BAD_CONN_STATKEY = "bad_conn";
    /**
     * The cache keys follow the same rules as the connection keys above. Each key must stay
     * distinct from the others, or one statistic would replace another in the sub-map.
     */
    public String CACHE_SIZE_STATKEY = "cache_size";
    public String CACHE_HIT_STATKEY = "cache_hit";

    /** Get the successful connection count.
     * @param plugin plugin ID
     * @return !null! Successful connection count statistics. 
     */
    public StatsCollection getSuccessfulConnStats(
                                    long plugin);
    /** Get the bad connection count.
     * @param plugin plugin ID
     * @return !null! Bad connection count statistics. 
     */
    public StatsCollection getBadConnStats(
                                    long plugin);
    /** Get the cache size.
     * @param plugin plugin ID
     * @return !null! Cache size statistics. 
     */
    public StatsCollection getCacheSizeStats(
                                    long plugin);
    /** Get the cache hit count.
     * @param plugin plugin ID
     * @return !null! Cache hit statistics. 
     */
    public StatsCollection getCacheHitStats(
                                    long plugin);
    /** Get all stored statistics for the plugin.
     * <pre>{TYPE_NAME: sub-map, ...}</pre> where sub-map is keyed on:
     * <ul>
     * <li>{@link #SUCC_CONN_STATKEY} for successful connections</li>
     * <li>{@link #BAD_CONN_STATKEY} for bad connections</li>
     * </ul>
     * <pre>sub-map = {SUCC_CONN_STATKEY: StatsCollection,
     *           BAD_CONN_STATKEY: StatsCollection
     *          }</pre>
     * @param plugin plugin ID.
     * @return !null! Performance and statistics collected for given plugin.
     */
    public Map getAllStats(long plugin);

    /**Set log stream for the successful connection count.
     * @param log log stream
     */
    public void setSuccessfulConnLog(PrintStream log);
   
    /**Set log stream for the bad connection count.
     * @param log log stream.
     */
    public void setBadConnLog(PrintStream log);
   
    /**Set log stream for the cache size.
     * @param log log stream.
     */
    public void setCacheSizeLog(PrintStream log);
   
    /**Set log stream for the cache hit count
     * @param log log stream.
     */
    public void setCacheHitLog(PrintStream log);
   
    /**Set log stream for all the counters at once.
     * @param log log stream.
     */
    public void setAllLogStreams(PrintStream log);
}
