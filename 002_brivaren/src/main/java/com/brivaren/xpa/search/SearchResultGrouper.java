package com.brivaren.xpa.search;

import java.io.IOException;

/**
 * A user-supplied interface of an object that can return a grouping key based
 * on a SearchResult.
 */
public interface SearchResultGrouper {

	/**
	 * Return the grouping key for the given SearchResult.
	 *
	 * @param sr SearchResult object
	 * @return  grouping key
	 * @exception IOException on I/O error or on network error
	 */
	public String getGroupingKey(SearchResult sr) throws IOException;

}
