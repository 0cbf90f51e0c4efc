/*
 * Wraps a Searchable so that every list returned by search() is a GuardingSearchResultList, which
 * checks each result through the held Guard using this object's readAhead and maxThreads. The base
 * Searchable and the guard must both be set before search() is called, either by the two-argument
 * constructor or by setters after the no-argument one.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;
import java.security.Guard;

public class GuardingSearchable extends SearchableWrapper implements
        Serializable {
    /**
     * Transient, so it is not serialized; after deserialization search() throws
     * IllegalStateException until setGuard() is called.
     */
    private transient Guard guard = null;
    private int readAhead = READ_AHEAD;
    private int maxThreads = MAX_THREADS;
    public static final int READ_AHEAD = 5;
    public static final int MAX_THREADS = 5;

    public GuardingSearchable(Searchable baseSearchable, Guard guard) {
        setSearchable(baseSearchable);
        setGuard(guard);
    }

    public GuardingSearchable() {
    }

    public Guard getGuard() {
        return guard;
    }

    public void setGuard(Guard guard) {
        if (guard == null) {
            throw new IllegalArgumentException("guard is null");
        }
        this.guard = guard;
    }

    public SearchResultList search(Query query)
            throws QueryNotSupportedException, IOException {
        if (baseSearchable == null) {
            throw new IllegalStateException("null baseSearchable");
        }
        if (guard == null) {
            throw new IllegalStateException("null guard");
        }
        SearchResultList searchResultList = baseSearchable.search(query);
        return new GuardingSearchResultList(searchResultList, guard, readAhead,
                maxThreads);
    }

    public int getReadAhead() {
        return readAhead;
    }

    public void setReadAhead(int readAhead) {
        // Stricter than GuardingSearchResultList, which also accepts 0.
        if (readAhead <= 0) {
            throw new IllegalArgumentException("readAhead must be positive");
        }
        this.readAhead = readAhead;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        if (maxThreads < 1) {
            throw new IllegalArgumentException("maxThreads must be positive");
        }
        this.maxThreads = maxThreads;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(128);
        buf.append(getClass().getName() + "(");
        buf.append(baseSearchable);
        buf.append(',');
        buf.append(guard);
        buf.append(')');
        return buf.toString();
    }
}
