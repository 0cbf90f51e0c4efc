/*
 * Wraps a base Searchable so that each search result list is a DateSortingSearchResultList that
 * sorts up to sortSize base results. sortSize starts at SORT_SIZE (100), and the setter rejects
 * zero or negative values. The lower-case getsortSize/setsortSize pair reads and writes the same
 * field through the standard accessors.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;

/**
 * wraps a {@link Searchable} to re-order the first $sortSize
 * search results into reverse date order.
 */
public class DateSortingSearchable extends SearchableWrapper
        implements Serializable {
    private int sortSize = SORT_SIZE;
    public static final int SORT_SIZE = 100;

    public DateSortingSearchable(Searchable baseSearchable, int sortSize) {
        setSearchable(baseSearchable);
        setSortSize(sortSize);
    }

    public DateSortingSearchable(Searchable baseSearchable) {
        setSearchable(baseSearchable);
    }

    public DateSortingSearchable() {
    }

    public SearchResultList search(Query query)
            throws QueryNotSupportedException, IOException {
        // The constructors that take no Searchable leave the base unset, so search fails until
        // setSearchable is called.
        if (baseSearchable == null) {
            throw new IllegalStateException("no Searchable");
        }
        return new DateSortingSearchResultList(baseSearchable.search(
                query), sortSize);
    }
    
    // accessors

    public int getsortSize() {
        return getSortSize();
    }
    
    public void setsortSize(int sortSize) {
        setSortSize( sortSize );
    }
    
    public int getSortSize() {
        return sortSize;
    }
    
    public void setSortSize(int sortSize) {
        if (sortSize <= 0) {
            throw new IllegalArgumentException("sortSize must be positive");
        }
        this.sortSize = sortSize;
    }
}
