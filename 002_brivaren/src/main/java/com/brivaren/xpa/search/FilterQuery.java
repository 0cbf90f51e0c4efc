package com.brivaren.xpa.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A query that filters a base query to confine the results to a particular
 * set of documents defined by other queries.  Each <code>SearchResult</code>
 * from a search using this query is guaranteed to match all of the
 * sub-queries.  Note that this is an implicit "AND" operation.
 *
 * @see SearchResult
 * @see Searchable#search
 */

public class FilterQuery extends Query {

    private Queries queries;
    private transient int hashCode = 0;

    /**
     * Construct FilterQuery from an array of Queries.
     * As a special case, if an array member is itself a FilterQuery,
     * that FilterQuery's constraints are ANDed into the current FilterQuery.
     *
     * @param queries queries for FilterQuery to apply
     */
    public FilterQuery(Query[] queries) {
        // Nesting is flattened one level only. That is enough because every FilterQuery flattened
        // its own arguments when it was built, so its sub-queries hold no FilterQuery. A null
        // array throws NullPointerException here.
        for (int k = 0; k < queries.length; k++) {
            if (queries[k] instanceof FilterQuery) {
                // one of the constructor arguments is itself a FilterQuery,
                // so de-nest the queries.
                List list = new ArrayList();
                for (int i = 0; i < queries.length; i++) {
                    Query q = queries[i];
                    if (q instanceof FilterQuery) {
                        FilterQuery fq = (FilterQuery) q;
                        Query[] nestedQueries = fq.queries.getSubQueries();
                        for (int j = 0; j < nestedQueries.length; j++) {
                            list.add(nestedQueries[j]);
                        }
                    } else {
                        list.add(q);
                    }
                }
                // The list is rebuilt once from the whole array, so the outer loop stops at the
                // first FilterQuery it finds. Example: [A, Filter(B, C), D] becomes [A, B, C, D].
                queries = (Query[]) list.toArray(new Query[list.size()]);
                break;
            }
        }

        this.queries = new Queries(queries);
    }

    /**
     * Get the sub-queries that define the filtering terms for this FilterQuery.
     * Note that only sub-query result documents that match <i>all</i>
     * sub-queries pass the filter.
     *
     * @return sub-queries
     */
    public Query[] getSubQueries() {
        return queries.getSubQueries();
    }

    public Locale getLocale() {
        // The locale is taken from the sub-queries on the first call and cached. If they return
        // null, they are asked again on the next call.
        if (locale == null) {
            locale = queries.getLocale();
        }
        return locale;
    }

    /**
     * Classes must match exactly, so a subclass instance never equals a FilterQuery. Beyond that,
     * only the sub-queries are compared.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        FilterQuery q = (FilterQuery) obj;
        if (!queries.equals(q.queries)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // This operation may be slow relative to others,
        // so use lazy evaluation.
        int hc = hashCode;
        // Zero means not yet computed, so a hash that really works out to zero is recomputed on
        // every call.
        if (hc != 0) {
            return hc;
        }
        hc = getClass().hashCode();
        hc <<= 1;
        hc ^= queries.hashCode();
        return (hashCode = hc);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("FilterQuery(");
        queries.toStringHelper(sb);
        sb.append(')');
        return sb.toString();
    }

}
