/*
 * Adds an age bonus of up to 0.32 to a result's score for documents under 256 days old and clamps
 * the sum to 0..1. Age is measured from when the scorer was built.
 */
package com.brivaren.xpa.search;

import java.io.IOException;

/**
 * Creates a composite score by weighting the search result score
 * with the search result's age.
 */
public class ScoreUsingDateScorer 
	implements 	ResultScorer 
{
	private long now;
	private int readAhead = 100;

	public ScoreUsingDateScorer() {
		now = System.currentTimeMillis();
	}

	public ScoreUsingDateScorer(int readAhead) {
		this();
		setReadAhead(readAhead);
	}

	public float score(SearchResult searchResult, SearchResultList resultList)
		throws IOException
	{
		int s = 0;
		// Age in whole days. At 256 or more the base score is kept, and future dates count as age
		// 0.
		long d = (now - searchResult.getDate().getTime()) / (1000 * 60 * 60 * 24);
		if (d >= 256)
			return searchResult.getScore();
		if (d < 0)
			d = 0;
		// s counts left shifts until bit 7 is set, capped at 8, and the bonus is 4*s hundredths.
		// Example: age 3 needs 6 shifts, so 0.50 becomes (50+24)/100 = 0.74. Age 0 adds 0.32, and
		// ages 128 to 255 add nothing.
		while (((d & 0x0080) == 0) && (s != 8)) {
			++s;
			d <<= 1;
		}
		d = s << 2;
		float score = searchResult.getScore() * 100;
		score += d; 
		score = (float) (score / 100.0);
	    return (float) Math.min(Math.max(score, 0.0), 1.0);
	}

	public int getReadAhead(SearchResultList resultList) {
		return readAhead;
	}

	public void setReadAhead(int readAhead) {
		if (readAhead <= 0)
			throw new IllegalArgumentException("readAhead must be positive");
		this.readAhead = readAhead;
	}
}
