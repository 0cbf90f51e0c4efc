package com.brivaren.xpa.search;

/**
 * The interface for objects that can generate keys from SearchResult objects.
 *
 * @see com.brivaren.xpa.search.SearchResultList SearchResultList
 */
public interface SearchResultKeyGen {

	/**
	 * Get the key for the given SearchResult object.
	 *
	 * @param  sr the SearchResult object from which the key should be returned
	 * @return    the key corresponding to the given SearchResult
	 *            object
	 */
	public String getKey(SearchResult sr);

}
