package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * The interface for all search type objects, which produce
 * SearchResultList objects.
 *
 * @see SearchableWrapper
 * @see SearchCollection
 * @see SearchServer
 */
public interface Searchable {

	/**
	 * Get the default Locale for this object.
	 *
	 * @return a Locale object representing the default locale of this object
	 * @exception IOException on I/O error
	 */
	public Locale getLocale() throws IOException;

	/**
	 * Get the Locales of the component objects in this object.
	 *
	 * @return a Collection of Locale objects.
	 * @exception IOException on I/O error
	 */
	public Collection getLocales() throws IOException;

	/**
	 * Execute the given query and get the resulting SearchResult hits.
	 *
	 * @param query the search query specification
	 * @return a SearchResultList object of hits
	 * @exception QueryNotSupportedException if query contains a sub query
	 *		not understood or not handled by this searchable
	 * @exception IOException on I/O error
	 */
	public SearchResultList search(Query query)
			throws QueryNotSupportedException, IOException;

}
