/*
 * Wraps a base Searchable so each search's results pass through a CompositeSearchResultList
 * holding that one list and a ScoreUsingDateScorer. A new scorer is made per search with the
 * configured read-ahead, so ages are measured from the moment search is called.
 */
package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;

/**
 * A filter Searchable that re-ranks results using both the score and
 * the date.
 */
public class ScoreUsingDateSearchable 
	extends SearchableWrapper
	implements Serializable 
{
	private int readAhead = READ_AHEAD;
	
	/** The default number of results read-ahead for re-ranking. */
	public static final int READ_AHEAD = 100;
	
	public ScoreUsingDateSearchable() {
	}

	public ScoreUsingDateSearchable(Searchable base, int readAhead) {
		setSearchable(base);
		setReadAhead(readAhead);
	}

	public ScoreUsingDateSearchable(Searchable base) {
		setSearchable(base);
	}

	public SearchResultList search(Query query)
		throws QueryNotSupportedException, IOException
	{
		if (baseSearchable == null)
			throw new IllegalStateException("no Searchable");
		return new CompositeSearchResultList(
				new SearchResultList[] {
					baseSearchable.search(query) }, 
					new ScoreUsingDateScorer(readAhead));
	}

	public int getReadAhead() {
		return readAhead;
	}

	/**
	 * Zero or negative values are refused; only searches made after the change use the new value.
	 */
	public void setReadAhead(int readAhead) {
		if (readAhead <= 0)
			throw new IllegalArgumentException("readAhead must be positive");
		this.readAhead = readAhead;
	}
}
