package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * A search server as seen by the client library.
 *
 * @see Searchable
 * @see SearchCollection
 */
public interface SearchServer extends Searchable {

	/**
	 * Execute the given Query and get the resulting SearchResult hits.
	 *
	 * @param query the search query specification
	 * @return the SearchResultList object of hits.
	 * @exception QueryNotSupportedException if the Query object contains a
	 *		Query not supported by this server
	 * @exception IOException on I/O error
	 */
	public SearchResultList search(Query query)
			throws QueryNotSupportedException, IOException;

	/**
	 * Get the default Locale for this server.
	 *
	 * @return a Locale object representing the default locale for queries
	 * against this server
	 * @exception IOException on I/O error
	 */
	public Locale getLocale()
			throws IOException;

	/**
	 * Get the Locales known by this server.
	 *
	 * @return	a Collection of Locale objects
	 * @exception IOException on I/O error
	 */
	public Collection getLocales()
			throws IOException;


	/**
	 * Get a SearchTopic object corresponding to the arguments.
	 *
	 * @return	a SearchTopic object
	 * @exception IOException on I/O error
	 */
	public SearchTopic getSearchTopic(String topicPath)
			throws IOException;

	/**
	 * Get a SearchCollection object corresponding to the arguments.
	 *
	 * @return	a SearchCollection object
	 * @exception IOException on I/O error
	 */
	public SearchCollection getSearchCollection(String name)
			throws IOException;

	/**
	 * Get the SearchCollection objects describing collections
	 * associated with this server.
	 *
	 * @return	a Collection containing SearchCollection objects
	 * @exception IOException on I/O error
	 */
	public Collection getSearchCollections()
			throws IOException;

	/**
	 * Get a Searchable object composed of specified collections in
	 * this server.
	 *
	 * @param  colls  array of collection names
	 * @return	a Searchable object composed of specified collections
	 * @exception IOException on I/O error
	 */
	public Searchable searchable(String[] colls)
			throws IOException;

}
