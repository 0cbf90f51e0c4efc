package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;

/**
 * Modify the score for each search result.
 */
public interface ResultScorer extends Serializable {
	  /**
	   * Returns a value >= 0 and <= 1 that is the search result's
	   * new relative score.
	   */
	  public float score(SearchResult result, SearchResultList results)
	    throws IOException;

	  /**
	   * Returns maximum number of unranked results read ahead
	   * when the ResultList is scored.
	   */
	  public int getReadAhead(SearchResultList results);

}
