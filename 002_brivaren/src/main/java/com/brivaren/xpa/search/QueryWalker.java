/*
 * Translates a Query tree into some other object by dispatching on each node's runtime class. The
 * public walk methods route a node through an instanceof chain to a protected overload. The three
 * composite kinds recurse into their subqueries and pass the same params and state objects to
 * every call, while subclasses supply the eight leaf overloads. Composites return state and drop
 * their children's return values, so a leaf whose output must survive a composite parent has to
 * record it in state.
 */
package com.brivaren.xpa.search;

/**
 * The Query to search engine base language translator.
 */

public abstract class QueryWalker {

	/**
	 * Convert a query object into a search engine Base
	 * language object.
	 */
	public Object walk(Query q) throws QueryNotSupportedException {
		// Both extra arguments start as null, so any leaf overload reached from this entry point
		// must accept null params and state.
		Object params = null;
		Object state = null;
		return walk(q, params, state);
	}

	/**
	 * Convert a query object into a search engine Base
	 * language object, passing additional parameters to the
	 * specific visitor method.
	 */
	public Object walk(Query q, Object params, Object state) 
		throws QueryNotSupportedException
	{
		// Each branch casts and calls the matching overload. A class that matches none ends in the
		// exception, and a null q also reaches that branch and fails with a NullPointerException
		// on getClass().
		if (q instanceof WordQuery) {
			return walk((WordQuery) q, params, state);
		} else if (q instanceof PhraseQuery) {
			return walk((PhraseQuery) q, params, state);
		} else if (q instanceof BreakQuery) {
			return walk((BreakQuery) q, params, state);
		} else if (q instanceof URLQuery) {
			return walk((URLQuery) q, params, state);
		} else if (q instanceof LinkQuery) {
			return walk((LinkQuery) q, params, state);
		} else if (q instanceof TopicQuery) {
			return walk((TopicQuery) q, params, state);
		} else if (q instanceof NullQuery) {
			return walk((NullQuery) q, params, state);
		} else if (q instanceof DateRangeQuery) {
			return walk((DateRangeQuery) q, params, state);
		} else if (q instanceof SequenceQuery) {
			// walk through subqueries
			return walk((SequenceQuery) q, params, state);
		} else if (q instanceof FilterQuery) {
			// walk through subqueries
			return walk((FilterQuery) q, params, state);
		} else if (q instanceof SubsetQuery) {
			// walk through subqueries
			return walk((SubsetQuery) q, params, state);
		} else {
			throw new QueryNotSupportedException("no visitor function " 
				+ "defined for class " + q.getClass().getName());
		}
	}

	/**
	 * Walks each subquery in array order with the caller's params and state and ignores what each
	 * returns. The result is the state object itself, so an empty subquery array returns state
	 * untouched.
	 */
	protected Object walk(SequenceQuery q, Object params, Object state)
		throws QueryNotSupportedException
	{
		Query[] subqueries = q.getSubQueries();
		for (int i = 0; i < subqueries.length; i++) {
			walk(subqueries[i], params, state);
		}
		return state;
	}

	/**
	 * Same traversal as the sequence case: children are walked in order and state is returned.
	 */
	protected Object walk(FilterQuery q, Object params, Object state)
		throws QueryNotSupportedException
	{
		Query[] subqueries = q.getSubQueries();
		for (int i = 0; i < subqueries.length; i++) {
			walk(subqueries[i], params, state);
		}
		return state;
	}

	/**
	 * Same traversal again; nothing here separates a subset from a sequence or filter.
	 */
	protected Object walk(SubsetQuery q, Object params, Object state)
		throws QueryNotSupportedException
	{
		Query[] subqueries = q.getSubQueries();
		for (int i = 0; i < subqueries.length; i++) {
			walk(subqueries[i], params, state);
		}
		return state;
	}

	/**
	 * Leaf kinds have no default, and the throws clause lets a subclass reject a kind it cannot
	 * translate.
	 */
	protected abstract Object walk(WordQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(PhraseQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(BreakQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(DateRangeQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(LinkQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(URLQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(TopicQuery q, Object params, Object state) throws QueryNotSupportedException;

	protected abstract Object walk(NullQuery q, Object params, Object state) throws QueryNotSupportedException;

}
