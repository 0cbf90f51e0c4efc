package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * A list of SearchResult objects returned by a search server.  In
 * addition to the list operations of List, SearchResultList
 * adds methods to access the list-wide information maintained by the
 * search server.
 *
 * @see SearchResult
 * @see Query
 * @see SearchServer
 */
public interface SearchResultList extends List {

	/**
	 * Get the collection of topics related to the query that
	 * generated this list.
	 *
	 * @return  a Collection of related topics
	 * @exception	IOException
	 */
	public Collection getRelatedTopics() throws IOException;

	/**
	 * Get the total number of documents the search server has indexed.
	 *
	 * @return  the number of documents indexed
	 * @exception	IOException
	 */
	public int getDocCount() throws IOException;

	/**
	 * Get the number of documents that match the query.
	 *
	 * @return  the number of matching documents
	 * @exception	IOException
	 */
	public int getResultCount() throws IOException;

	/**
	 * Get a map from index terms in the original query to
	 * document frequencies as reported by the search server.
	 *
	 * <P/>For a term, the document frequency number is the
	 * number of documents containing the term across all
	 * documents in the search server's index.
	 *
	 * @return  a Map mapping index terms in the
	 *          query to the corresponding document frequency
	 * @exception	IOException
	 */
	public Map getTermDFs() throws IOException;

	// List compatible methods

	public int size();

	public boolean isEmpty();

	public Iterator iterator();

	public Object get(int index);

	public ListIterator listIterator();

	public ListIterator listIterator(int index);

	/**
	 * subList is not overridden by SearchResultListWrapper, so there it comes from AbstractList
	 * and reads through the wrapper's own get and size. The same holds for iterator and
	 * listIterator, so a subclass that overrides get and size is iterated in its own order.
	 */
	public List subList(int fromIndex, int toIndex);

}
