package com.brivaren.xpa.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A SubsetQuery implements query search on a specified subset of
 * sub queries.
 *
 * @see Searchable#search(Query)
 */
public class SubsetQuery extends Query {

	private Queries queries;
	private transient int hashCode = 0; // cached hash code

	/**
	 * Create a SubsetQuery object for the given array of sub queries.
	 *
	 * @param subQueries an array of Query objects
	 */
	public SubsetQuery(Query[] subQueries) {
		// flatten nested SubsetQuery objects by one level
		for (int k = 0; k < subQueries.length; k++) {
			// Each nested SubsetQuery flattened its own children when it was built. One level of
			// splicing here therefore leaves no SubsetQuery nested inside another. Example: [a,
			// Subset(b, c)] gives [a, b, c].
			if (subQueries[k] instanceof SubsetQuery) {
				List list = new ArrayList();
				for (int i = 0; i < subQueries.length; i++) {
					Query subQuery = subQueries[i];
					if (subQuery instanceof SubsetQuery) {
						SubsetQuery subSubsetQuery = (SubsetQuery) subQuery;

						Query subSubQueries[] =
						subSubsetQuery.queries.getSubQueries();
						for (int j = 0; j < subSubQueries.length; j++) {
							list.add(subSubQueries[j]);
						}
					}
					else {
						list.add(subQuery);
					}
				}
				subQueries =
					(Query[]) list.toArray(new Query[list.size()]);
				// The rebuilt array already covers every element, so the outer scan stops.
				break;
			}
		}
		queries = new Queries(subQueries);
	}

	/**
	 * Get subqueries of this subset query.
	 *
	 * @return	subquery array
	 */
	public Query[] getSubQueries() {
		return queries.getSubQueries();
	}

	public Locale getLocale() {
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
		if (getClass() != o.getClass()) {
			return false;
		}
		SubsetQuery q = (SubsetQuery) o;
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
		StringBuffer sb = new StringBuffer(256);
		sb.append("SubsetQuery(");
		queries.toStringHelper(sb);
		sb.append(')');
		return sb.toString();
	}
}
