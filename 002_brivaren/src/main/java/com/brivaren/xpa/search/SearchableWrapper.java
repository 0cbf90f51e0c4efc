package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

/**
 * A decorator for a Searchable object.  Forwards all calls to the
 * base Searchable; subclasses may override behavior.
 *
 * @see Searchable
 */
public class SearchableWrapper implements Searchable {

	/**
	 * Null until set. Once set it cannot be replaced by a different Searchable.
	 */
	protected Searchable baseSearchable = null;

	public SearchableWrapper() {
	}

	public SearchableWrapper(Searchable searchable) {
		setSearchable(searchable);
	}

	/**
	 * Get the base Searchable object.
	 *
	 * @return	the Searchable or null if it has not been set yet.
	 */
	public Searchable getSearchable() {
		return baseSearchable;
	}

	public void setSearchable(Searchable baseSearchable) {
		if (baseSearchable == null) {
			throw new IllegalArgumentException("baseSearchable is null");
		}
		// A wrapper whose base is itself would forward every call back to itself without end.
		if (baseSearchable == this) {
			throw new IllegalArgumentException("cannot " +
					"set self as baseSearchable");
		}
		// Setting the same instance again is allowed; only a different one is rejected.
		if (this.baseSearchable != null
				&& this.baseSearchable != baseSearchable) {
			throw new IllegalArgumentException("base Searchable already set");
		}
		this.baseSearchable = baseSearchable;
	}

	// Searchable interface methods

	/**
	 * Get the Locale of the base Searchable.  Forwards the call to the
	 * base Searchable.
	 *
	 * @return a Locale object representing the default locale of the
	 * base Searchable
	 * @exception IOException on I/O error
	 */
	public Locale getLocale()
	throws IOException {
		if (baseSearchable == null) {
			throw new IllegalStateException("base Searchable is not set");
		}
		return baseSearchable.getLocale();
	}

	public Collection getLocales()
	throws IOException {
		if (baseSearchable == null) {
			throw new IllegalStateException("base Searchable is not set");
		}
		return baseSearchable.getLocales();
	}

	/**
	 * Search for the given query.  Forwards the call to the underlying
	 * Searchable.
	 *
	 * @param query The search query
	 * @return	the SearchResultList object of hits
	 * @exception QueryNotSupportedException if a Query object within
	 *			query is not understood or supported by this searchable
	 * @exception IOException on I/O error
	 */
	public SearchResultList search(Query query)
	throws QueryNotSupportedException, IOException {
		if (baseSearchable == null) {
			throw new IllegalStateException("base Searchable is not set");
		}
		return baseSearchable.search(query);
	}

	/**
	 * Unlike the forwarding methods this does not throw when unset. It prints a marker instead,
	 * e.g. com.brivaren.xpa.search.SearchableWrapper(**base Searchable is not set**).
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append(getClass().getName());
		sb.append("(");
		if (baseSearchable == null) {
			sb.append("**base Searchable is not set**");
		}
		else {
			sb.append(baseSearchable.toString());
		}
		sb.append(')');
		return sb.toString();
	}

}
