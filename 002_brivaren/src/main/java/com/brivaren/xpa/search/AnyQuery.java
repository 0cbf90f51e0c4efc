package com.brivaren.xpa.search;

/**
 * A sequence of alternative Queries, each separated from the next
 * by a BreakQuery.
 */
public class AnyQuery extends SequenceQuery {
	
	public AnyQuery(Query[] alternates) throws QueryNotSupportedException {
		super(alternates);
		
		// For n alternates this builds 2n-1 slots. For example, 3 alternates give A, Break, B,
		// Break, C. An empty array gives a size of -1 and throws.
		Query[] newSub = new Query[alternates.length * 2 - 1];
		for (int i = 0; i != alternates.length; ++i) {
			if (i > 0)
				newSub[2 * i - 1] = new BreakQuery();
			
			newSub[2 * i] = alternates[i];
		}
		setSubQueries(newSub);
	}
} // class
