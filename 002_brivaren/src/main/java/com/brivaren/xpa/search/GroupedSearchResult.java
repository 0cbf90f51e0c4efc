package com.brivaren.xpa.search;

/**
 * A GroupedSearchResult is a decorator for a SearchResult
 * that carries the key of the group it was placed in, so that
 * group boundaries can be found in a grouped result list.
 * @see GroupingSearchResultList
 * @see SearchResultGrouper
 */
public class GroupedSearchResult
extends SearchResultWrapper {

    private String groupingKey;

    /**
     * Creates a GroupedSearchResult.
     * @param baseResult the result placed in the group
     * @param groupingKey the key of its group, or <code>null</code> for a
     * result that forms a group of its own
     */
    public GroupedSearchResult(SearchResult baseResult, String groupingKey) {
        super(baseResult);
        this.groupingKey = groupingKey;
    }

    /**
     * Returns the key of the group, or <code>null</code>.
     */
    public String getGroupingKey() {
        return groupingKey;
    }
}
