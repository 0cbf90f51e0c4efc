package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;

/**
 * A Searchable that allows results to be grouped together based on similar
 * attributes.  For example, if 20 results all have the 
 * same URL hostname, they might be grouped together in the result list.
 *
 * <p>
 * A {@link SearchResultGrouper} can be provided to sort the SearchResults in an 
 * application-specific manner.  If the SearchResultGrouper is supplied,
 * the average group size is ignored.
 *</p>
 * @see GroupingSearchResultList
 * @see GroupedSearchResult
 * @see Searchable#search
 */

public class GroupingSearchable  
    extends SearchableWrapper 
    implements Serializable {

    /** default size of groups */
    public static final int GROUP_SIZE = 10;   

    /** default number of results to sort */
    public static final int SORT_SIZE = 100;   

    private int sortSize = SORT_SIZE;
    private int averageGroupSize = GROUP_SIZE;
    private SearchResultGrouper grouper = null;

    /**
     * Construct a GroupingSearchable from an existing Searchable.
     *
     * @param baseSearchable Searchable to wrap
     * @param sortSize number of results to sort
     * @param grouper sort grouper
     * @throws IllegalArgumentException if sortSize is less than 1
     */
    public GroupingSearchable(Searchable baseSearchable,
                              int sortSize,
                              SearchResultGrouper grouper) {
        // Validation runs through the setters, so a sortSize below 1 throws
        // IllegalArgumentException here.
        super();
        setSearchable(baseSearchable);
        setSortSize(sortSize);
        setSearchResultGrouper(grouper);
    }

    /**
     * Construct a GroupingSearchable from an existing Searchable.
     *
     * @param baseSearchable Searchable to wrap
     * @param sortSize number of results to sort
     * @throws IllegalArgumentException if sortSize is less than 1
     */
    public GroupingSearchable(Searchable baseSearchable,
                              int sortSize) {
        super();
        setSearchable(baseSearchable);
        setSortSize(sortSize);
    }

    /**
     * Construct a GroupingSearchable from an existing Searchable.
     *
     * @param baseSearchable Searchable to wrap
     * @param grouper sort grouper
     */
    public GroupingSearchable(Searchable baseSearchable,
                              SearchResultGrouper grouper) {
        super();
        setSearchable(baseSearchable);
        setSearchResultGrouper(grouper);
    }

     /**
     * Construct a GroupingSearchable from an existing Searchable.
     *
     * @param baseSearchable Searchable to wrap
     */
   public GroupingSearchable(Searchable baseSearchable) {
        super();
        setSearchable(baseSearchable);
    }

    /**
     * Empty constructor and require setting of baseSearchable
     */
    public GroupingSearchable() {
        // search throws IllegalStateException while baseSearchable is still null.
        super();
    }

    /**
     * Set a grouper used to sort search results.  If a grouper is
     * set, it will always be used to sort results: the adaptive group size
     * behavior provided by {@link #setAverageGroupSize} is ignored.
     *
     * @param grouper sort grouper
     */
    public void setSearchResultGrouper(SearchResultGrouper grouper) {
            // Null is accepted and restores grouping by URL host and directories.
            this.grouper = grouper;
    }
    
    /**
     * Search and return results.
     *
     * @param query a query
     * @return search result list
     * @throws QueryNotSupportedException if the query can not be processed
     * @throws IOException if the wrapped Searchable fails
     */
    public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
        // QueryNotSupportedException exception is not caught here
        if (baseSearchable == null) {
            throw new IllegalStateException("no Searchable");
        } else {
            // Each search gets its own list carrying the settings current at this call, so later
            // setter changes do not affect it. The base search runs now; grouping happens only
            // when the list is first read.
            return new GroupingSearchResultList(baseSearchable.search(query),
                                                sortSize,
                                                averageGroupSize,
                                                grouper);
        }
    }

    public int getAverageGroupSize() {
        return averageGroupSize;
    }

    public void setAverageGroupSize(int averageGroupSize) {
        // Must be positive. It is the threshold for the mean group size, and each group's initial
        // list is sized at twice its value.
        if (averageGroupSize <= 0) {
            throw new IllegalArgumentException("averageGroupSize must be greater than 0");
        }
        this.averageGroupSize = averageGroupSize;
    }

    public int getSortSize() {
        return sortSize;
    }

    public void setSortSize(int sortSize) {
        // At least one result is needed to group. This caps how many base results are read.
        if (sortSize < 1) {
            throw new IllegalArgumentException("sortSize must be positive");
        }
        this.sortSize = sortSize;
    }
    
}
