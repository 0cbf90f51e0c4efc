package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * SearchResults are the individual search entries returned from
 * a collection search.
 */
public interface SearchResult extends Serializable {

	/**
	 * Searchable must ensure that score is normalized to the
	 * range 0 - 1.
	 */
	public float getScore() throws IOException; 

	public float getQuality() throws IOException;

	public URL getURL() throws IOException;

	/**
	 * RankingSearchable keys its computed term frequencies by this string, so results with equal
	 * strings share them.
	 */
	public String getURLString() throws IOException;

	public String getTitle() throws IOException;

	public String getDescription() throws IOException;

	public String getPublisher() throws IOException;

	/**
	 * These keywords count at weight 1 when term frequencies are computed from a result's text.
	 */
	public String getFsKeywords() throws IOException;

	public int getSize() throws IOException;

	/**
	 * ScoreUsingDateScorer measures age from this date in whole days. Dates in the future count as
	 * zero days old.
	 */
	public Date getDate() throws IOException;

	public long getDateLong() throws IOException;

	public Date getIndexed() throws IOException;

	public long getIndexedLong() throws IOException;

	public short getRemoteLinkCount() throws IOException;

	public short getFlags() throws IOException;

	public Collection getTopics() throws IOException;

	/**
	 * Returns an immutable Map that maps String terms 
	 * to Integer term frequencies.
	 */
	public Map getTermTFs() throws IOException;

	/**
	 * Returns extra (collection dependent) meta data.
	 */
	public Map getExtra() throws IOException;

	/**
	 * Returns metadata about the collection.
	 */
	public SearchCollection getSearchCollection() throws IOException;

	/**
	 * Returns metadata about the server.
	 */
	public SearchServer getSearchServer() throws IOException;

}
