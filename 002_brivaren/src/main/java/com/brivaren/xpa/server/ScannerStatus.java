package com.brivaren.xpa.server;

import java.io.Serializable;

/**
 * The status of an Brivaren Scanner Collection.
 */
public final class ScannerStatus
        extends BrivarenCollectionStatus
        implements Serializable {

    private int numQueuedURLs;
    private int numIdleURLs;

    /**
     * Creates a status from the tuple returned by the server.
     */
    ScannerStatus(ScannerCollection collection, PythonTuple tuple) {
        super(collection, tuple);
        // Slots 5 and 6 follow the fields read by the parent constructor. Any Number type is
        // accepted; intValue narrows larger values.
        numQueuedURLs = ((Number) tuple.get(5)).intValue();
        numIdleURLs = ((Number) tuple.get(6)).intValue();
    }

    /**
     * Reports the active thread count under the site name.
     */
    public int getNumActiveSites() {
        return getNumActiveThreads();
    }

    public int getNumQueuedURLs() {
        return numQueuedURLs;
    }

    public int getNumIdleURLs() {
        return numIdleURLs;
    }

    /**
     * Gets a source-code-like representation of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        String ss = super.toString();
        // Drops the parent's final character and closes again after the new fields. For example,
        // X[a=1] becomes X[a=1 numQueuedURLs=3 numIdleURLs=0].
        sb.append(ss.substring(0, ss.length() - 1))
                .append(" numQueuedURLs=").append(numQueuedURLs)
                .append(" numIdleURLs=").append(numIdleURLs)
                .append(']');
        return sb.toString();
    }

}
