package com.brivaren.xpa.server;

import java.io.Serializable;

/**
 *  A SpiderStatus object represents the current status of a particular
 *  spider collection on a particular Brivaren server.
 **/

public final class SpiderStatus extends BrivarenCollectionStatus
                                implements Serializable
{

  SpiderStatus(SpiderCollection collection, PythonTuple tuple) {
    super(collection, tuple);
    // Reads positions 2 to 6 of the status tuple, so it needs at least seven entries, each a
    // Number.
    numAsapSites_    = ((Number) tuple.get(2)).intValue();
    numPendingSites_ = ((Number) tuple.get(3)).intValue();
    numIdleSites_    = ((Number) tuple.get(4)).intValue();
    numQueuedURLs_   = ((Number) tuple.get(5)).intValue();
    numIdleURLs_     = ((Number) tuple.get(6)).intValue();
  }


  /**
   *  Gets the number of active sites being indexed in this collection.
   **/
  public int getNumActiveSites() {
    // Reports the active thread count of the parent status.
    return getNumActiveThreads();
  }


  /**
   *  Gets the number of sites with a high priority to be indexed
   *  in this collection.
   **/
  public int getNumAsapSites() {
    return numAsapSites_;
  }


  /**
   *  Gets the number of sites waiting to be indexed in this collection.
   **/
  public int getNumPendingSites() {
    return numPendingSites_;
  }


  /**
   *  Gets the number of idle sites assigned to this collection.
   **/
  public int getNumIdleSites() {
    return numIdleSites_;
  }


  /**
   *  Gets the number of URLs queued for indexing in this collection.
   **/
  public int getNumQueuedURLs() {
    return numQueuedURLs_;
  }


  /**
   *  Gets the number of idle URLs in this collection.
   **/
  public int getNumIdleURLs() {
    return numIdleURLs_;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    String ss = super.toString();
    // Drops the last character of the parent string, expected to be ']', so these fields go inside
    // the brackets before it is added back.
    sb.append(ss.substring(0, ss.length() - 1));
    sb.append(" numAsapSites=");
    sb.append(numAsapSites_);
    sb.append(" numPendingSites=");
    sb.append(numPendingSites_);
    sb.append(" numIdleSites=");
    sb.append(numIdleSites_);
    sb.append(" numQueuedURLs=");
    sb.append(numQueuedURLs_);
    sb.append(" numIdleURLs=");
    sb.append(numIdleURLs_);
    sb.append(']');
    return sb.toString();
  }


  private int numAsapSites_;
  private int numPendingSites_;
  private int numIdleSites_;
  private int numQueuedURLs_;
  private int numIdleURLs_;

}
