/*
 * Folds a Boolean through the walk to decide whether every term leaf is marked required. Each
 * word, phrase, URL, link or topic leaf ANDs its own check into the incoming state, while date
 * range, break and null leaves pass it on unchanged. State must be a Boolean, and is normally
 * seeded with TRUE.
 */
package com.brivaren.xpa.search;

/**
 * Walks a Query returning Boolean which indicates whether every term
 * leaf carries the required ('+') modifier.  Date range, break and
 * null queries pass the state through unchanged.
 */
class AllTermsWalker extends QueryWalker {
	public AllTermsWalker() { }
	
	protected final Object walk(WordQuery query,
								Object arg,
								Object state)
	{
		// Example: a REQUIRED leaf with state TRUE yields TRUE; any other modifier yields FALSE,
		// which every later leaf then keeps.
		return new Boolean((query.getModifier() == Query.REQUIRED) &&
						   ((Boolean) state).booleanValue());
	}
	
	protected final Object walk(PhraseQuery query,
								Object arg,
								Object state)
	{
		return new Boolean((query.getModifier() == Query.REQUIRED) &&
						   ((Boolean) state).booleanValue());
	}
	
	protected final Object walk(URLQuery query,
								Object arg,
								Object state)
	{
		return new Boolean((query.getModifier() == Query.REQUIRED) &&
						   ((Boolean) state).booleanValue());
	}
	
	protected final Object walk(LinkQuery query,
								Object arg,
								Object state)
	{
		return new Boolean((query.getModifier() == Query.REQUIRED) &&
						   ((Boolean) state).booleanValue());
	}
	
	protected final Object walk(TopicQuery query,
								Object arg,
								Object state)
	{
		return new Boolean((query.getModifier() == Query.REQUIRED) &&
						   ((Boolean) state).booleanValue());
	}
	
	protected final Object walk(DateRangeQuery query,
								Object arg,
								Object state)
	{
		// Date ranges are not terms, so they neither confirm nor spoil the result.
		return state;
	}
	
	protected final Object walk(BreakQuery query,
								Object arg,
								Object state)
	{
		// AnyQuery places breaks between alternatives, so they carry no modifier to check.
		return state;
	}
	
	protected final Object walk(NullQuery query,
								Object arg,
								Object state)
	{
		return state;
	}
	
} // class
