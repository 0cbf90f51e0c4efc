package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/*
 * Warning for developers: Any methods of AbstractList that are not
 * explicitly overridden here are implemented by the corresponding
 * methods of AbstractList instantiated with this instance as the base.
 * This means that new methods added to AbstractList may malfunction or throw
 * an UnsupportedOperationException (desirable behavior in some cases).
 */

/**
 * A decorator for a SearchResultList.  This class simply implements
 * the SearchResultList but forwards all calls to the base result list passed
 * as an argument to the constructor, or specified through the setter
 * method <code>setSearchResultList</code>.  This class is designed as a
 * basis for constructing other decorators.
 *
 * @see SearchResultList
 * @see TitleSortingSearchResultList
 */
public class SearchResultListWrapper extends AbstractList
implements SearchResultList {

	/**
	 * Null until set. Once set it cannot be replaced by a different list, so a subclass such as
	 * TitleSortingSearchResultList can cache results derived from it.
	 */
	protected SearchResultList baseResultList = null;

	/**
	 * Create a SearchResultListWrapper with no base SearchResultList set.
	 * Methods of this object won't work until the base SearchResultList
	 * is set.
	 */
	public SearchResultListWrapper() {
	}

	/**
	 * Create a SearchResultListWrapper with the given SearchResultList
	 * as base.
	 *
	 * @param srl the SearchResultList instance to which all the method calls
	 * are to be forwarded.
	 */
	public SearchResultListWrapper(SearchResultList srl) {
		// Same checks as the setter: a null or self base throws IllegalArgumentException here, at
		// construction.
		setSearchResultList(srl);
	}

	/**
	 * Returns the base SearchResultList to which this instance forwards
	 * all method calls.
	 *
	 * @return the base SearchResultList or <code>null</code> if one has not
	 * been set.
	 */
	public SearchResultList getSearchResultList() {
		return baseResultList;
	}

	/*
	 * Set the base SearchResultList for this instance.  The specified
	 * SearchResultList must not be null.  The SearchResultList may not be
	 * the SearchResultListWrapper instance itself.  Once set, the
	 * SearchResultList may not be replaced by a different one.
	 *
	 * @param baseResultList the base SearchResultList to which this
	 * instance forwards all method calls.
	 * @exception IllegalArgumentException when baseResultList is
	 * <code>null</code>, this instance, or when a different
	 * SearchResultList has been already set.
	 */
	public void setSearchResultList(SearchResultList baseResultList) {
		if (baseResultList == null) {
			throw new IllegalArgumentException("baseResultList is null");
		}
		// A wrapper whose base is itself would forward every call back to itself without end.
		if (baseResultList == this) {
			throw new IllegalArgumentException("cannot " +
					"set self as baseResultList");
		}
		// Setting the same instance again is allowed and changes nothing; only a different list is
		// rejected.
		if (this.baseResultList != null
				&& this.baseResultList != baseResultList) {
			throw new IllegalArgumentException("baseResultList already set");
		}
		this.baseResultList = baseResultList;
	}

	// Methods required by the SearchResultList interface.

	public int getDocCount()
	throws IOException {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.getDocCount();
	}

	public int getResultCount()
	throws IOException {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.getResultCount();
	}

	public Collection getRelatedTopics()
	throws IOException {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.getRelatedTopics();
	}

	public Map getTermDFs()
	throws IOException {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.getTermDFs();
	}

	// AbstractList methods
	public int size() {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.size();
	}

	public boolean isEmpty() {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.isEmpty();
	}

	public synchronized Object get(int index) {
		if (baseResultList == null) {
			throw new IllegalStateException("baseResultList is null");
		}
		return baseResultList.get(index);
	}


	/**
	 * Shows only the term DF map, e.g. ClassName[ termDFs={foo=3, bar=1}]. An unset base appends
	 * the IllegalStateException text. Any other failure, such as an IOException, is dropped and
	 * leaves whatever was appended so far, at least ClassName[].
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(getClass().getName());
		sb.append("[");
		try {
			Map termDFs = getTermDFs();
			if (termDFs != null) {
				sb.append(" termDFs={");
				Iterator iterator = termDFs.keySet().iterator();
				boolean first = true;
				while (iterator.hasNext()) {
					// Keys are cast to String and values to Integer; other types throw
					// ClassCastException, which the general catch below swallows.
					String term = (String) iterator.next();
					Integer df = (Integer) termDFs.get(term);
					if (!first) {
						sb.append(", ");
					}
					else {
						first = false;
					}
					sb.append(term);
					sb.append("=");
					sb.append(df);
				}
				sb.append('}');
			}
		}
		catch (IllegalStateException ex) {
			sb.append(ex.toString());
		}
		catch (Exception ex) {
		}
		sb.append(']');
		return sb.toString();
	}
}
