/*
 * Rewrites search-result URLs so that a click passes through a counter location, carrying the
 * query, the result's position and the original URL as encoded parameters. setCounterLocation and
 * setID check their input, then store it and rebuild a cached prefix while holding the object
 * lock. rewrite appends the per-click parameters to that prefix. With no counter location, rewrite
 * returns the URL unchanged. The prefix is transient, so readObject rebuilds it after
 * deserialization.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CounterURLRewriter implements Serializable {
    private static Log log = LogFactory.getLog(CounterURLRewriter.class);
    private String counterLocation = null;
    private String id = null;
    /**
     * Cached start of every rewritten URL: null when there is no counter location, the location
     * alone when there is no id, and otherwise the location followed by "id=<encoded id>&".
     */
    private transient String prefix = null;
    
    /**
     * default constructur - click counting disabled.
     */
    public CounterURLRewriter() {
    }
    
    /**
     * create CounterURLRewriter with given $counterLocation.
     */
    public CounterURLRewriter( String counterLocation ) {
        setCounterLocation(counterLocation);
    }
    
    /**
     * create CounterURLRewriter with given $counterLocation and $id.
     */
    public CounterURLRewriter( String counterLocation, String id ) {
        setCounterLocation(counterLocation);
        setID(id);
    }
   
    /**
     * returns actual location of counter.  A null value means
     * click counting is disabled.
     */
    public String getCounterLocation() {
        return counterLocation;
    }
    
    public void setCounterLocation( String location ) {
        if (location != null) {
            if (location.length() == 0) {
                throw new IllegalArgumentException("counterLocation is zero-length");
            }
            // Parameters are appended straight after the location, so it must end in "?"; for
            // example "/count" becomes "/count?".
            if (!location.endsWith("?")) {
                location += "?";
            }
        }
        // The field and the prefix change together under the lock that rewrite also holds, so
        // rewrite never sees a new location with an old prefix.
        synchronized (this) {
            counterLocation = location;
            updatePrefix();
        }
    }
       
    public String getID() {
        return id;
    }
    
    public void setID( String id ) {
        if (id != null && id.length() == 0) {
            throw new IllegalArgumentException("id is zero-length");
        }
        synchronized (this) {
            this.id = id;
            updatePrefix();
        }
    }
    
    /**
     * rewrite the search result URL $rawURL when query is $query and
     * $position is the position of $rawURL in the search results. 
     */
    public synchronized String rewrite( String rawURL, String query, int position )
            throws UnsupportedEncodingException {
        if (rawURL == null) {
            throw new IllegalArgumentException("rawURL must not be null");
        }
        if (query == null) {
            throw new IllegalArgumentException("query must not be null");
        }
        // A null location means counting is off; the arguments were still null-checked above.
        if (counterLocation == null) {
            return rawURL;
        }
       
        // Parameter order is q, n, url; with prefix "/c?id=7&" and position 3 the result is
        // "/c?id=7&q=" + encoded query + "&n=3&url=" + encoded URL.
        StringBuffer sb = new StringBuffer(200);
        sb.append(prefix);
        sb.append("q=");
        Util.urlEncode(sb, query);
        sb.append("&n=");
        sb.append(String.valueOf(position));
        sb.append("&url=");
        Util.urlEncode(sb, rawURL);
        return sb.toString();
    }
    
    private void updatePrefix() {
        if (counterLocation == null) {
            prefix = null;
        } else if (id == null) {
            prefix = counterLocation;
        } else {
            StringBuffer sb = new StringBuffer(200);
            sb.append(counterLocation);
            sb.append("id=");
            try {
                Util.urlEncode(sb,id);
            }
            catch (UnsupportedEncodingException e) {
                log.error("Problem encoding URL query id=" + id, e);
                sb.append(id);
            }
            sb.append("&");
            prefix = sb.toString();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // prefix is transient, so rebuild it from the restored fields
        updatePrefix();
    }
    
    /**
     * A null location or id appears as "null" in the text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(200);
        sb.append(getClass().getName());
        sb.append("(");
        sb.append(getCounterLocation());
        sb.append(",");
        sb.append(getID());
        sb.append(")");
        return sb.toString();
    }
}
