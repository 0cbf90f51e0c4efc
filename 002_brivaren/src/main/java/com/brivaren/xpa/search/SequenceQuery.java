package com.brivaren.xpa.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A sequence of queries.  It may not contain a FilterQuery or a
 * SubsetQuery; nested SequenceQuery objects are flattened.
 *
 * @see Searchable#search(Query)
 */
public class SequenceQuery extends Query {

	private Queries queries;
	/**
	 * Cached hash; zero means not yet computed. It is transient, so it is recomputed after
	 * deserialization. A hash that really is zero is recomputed on every call.
	 */
	private transient int hashCode = 0;

	/**
	 * Create a sequence query for the given list of subQueries.  The
	 * order of sub queries in the array is the order of sub queries.
	 *
	 * @param subQueries	an array of Queries to sequence
	 */
	public SequenceQuery(Query[] subQueries)
			throws QueryNotSupportedException {
		setSubQueries(subQueries);
	}

	/* 
	 * Flattens nested SequenceQuery objects into a single list.
	 */
	private List flatten(Query subQueries[])
			throws QueryNotSupportedException {
		// Nested sequences are spliced in recursively, so any depth becomes one flat list.
		// Example: [a, Seq(b, Seq(c))] gives [a, b, c]. A FilterQuery or SubsetQuery at the top
		// level, or inside any nested sequence, aborts with QueryNotSupportedException.
		List list = new ArrayList(2 * subQueries.length);
		for (int k = 0; k < subQueries.length; k++) {
			if (subQueries[k] instanceof SequenceQuery) {
				list.addAll(
					flatten(((SequenceQuery) subQueries[k]).getSubQueries()));
			}
			else if (subQueries[k] instanceof FilterQuery) {
				throw new QueryNotSupportedException("SequenceQuery " +
					"containing FilterQuery");
			}
			else if (subQueries[k] instanceof SubsetQuery) {
				throw new QueryNotSupportedException("SequenceQuery " +
					"containing SubsetQuery");
			}
			else {
				list.add(subQueries[k]);
			}
		}
		return list;
	}

	/**
	 * Create a sequence query from an existing array of Query-s and an
	 * additional Query to sequence after.
	 */
	public SequenceQuery(Query[] subQueries, Query newQuery)
			throws QueryNotSupportedException {
		// The combined array goes through setSubQueries, so newQuery is checked and flattened like
		// the others.
		Query newSubQueries[] = new Query[subQueries.length + 1];
		System.arraycopy(subQueries, 0, newSubQueries, 0, subQueries.length);
		newSubQueries[subQueries.length] = newQuery;
		setSubQueries(newSubQueries);
	}

	/**
	 * Set query array of this query.
	 */
	void setSubQueries(Query[] subQueries)
			throws QueryNotSupportedException {
		List list = flatten(subQueries);
		queries = new Queries(list);
	}

	/**
	 * Get array of sub queries of this query
	 */
	public Query[] getSubQueries() {
		return queries.getSubQueries();
	}

	public Locale getLocale() {
		// Derived from the sub queries on first use and cached in the inherited locale field.
		if (locale == null) {
			locale = queries.getLocale();
		}
		return locale;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass never equals a plain SequenceQuery.
		if (getClass() != o.getClass()) {
			return false;
		}
		SequenceQuery q = (SequenceQuery) o;
		if (!queries.equals(q.queries)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int hashCode = this.hashCode;
		if (hashCode != 0) {
			return hashCode;
		}
		hashCode = getClass().hashCode();
		hashCode = (hashCode << 1) ^ queries.hashCode();
		this.hashCode = hashCode;
		return hashCode;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("SequenceQuery(");
		queries.toStringHelper(sb);
		sb.append(')');
		return sb.toString();
	}
}
