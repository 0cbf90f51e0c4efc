/*
 * Wraps another Searchable so its results come back re-scored by a ResultScorer and re-ordered in
 * windows. search hands the base list to a ResultList. On each get() that list reads ahead from
 * the base list and scores each result. When the base list offers no frequencies, it counts
 * document frequencies itself and builds term frequencies from title, description, keywords and
 * extra fields. Scored copies wait in a sorted set and move from there into the published list.
 * The scorer and read-ahead are shared by every list this object creates, and each ResultList
 * guards its own state with its lock.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.text.Mapping;
import com.brivaren.xpa.text.PorterEn;
import com.brivaren.xpa.text.SoundexLatin1;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A filter Searchable that re-ranks search results
 * using a ResultScorer.
 */
public class RankingSearchable 
	extends SearchableWrapper 
	implements Serializable 
{
	/** Keeps copies serialized by earlier builds readable. */
	private static final long serialVersionUID = 8665330271255123409L;
	private static Log log = LogFactory.getLog(RankingSearchable.class);
	/**
	 * Starts as the shared static default scorer. setResultScorer refuses null, so search and
	 * toString use it without a check.
	 */
	private ResultScorer resultScorer = RESULT_SCORER;
	/**
	 * Copied from the static READ_AHEAD when the object is built, so a later change to that static
	 * only affects instances created afterwards.
	 */
	private int readAhead = READ_AHEAD;

	/**
	 * Create a new RankingSearchable with default ResultScorer.
	 */
	public RankingSearchable() {}

	/**
	 * Create a new RankingSearchable with the give base Searchable
	 * and default ResultScorer.
	 */
	public RankingSearchable(Searchable baseSearchable) {
		setSearchable(baseSearchable);
	}

	/**
	 * Get the ResultScorer used to weight the search results.
	 */
	public ResultScorer getResultScorer() {
		return resultScorer;
	}

	/**
	 * Set the ResultScorer used to weight the search 
	 * results.
	 */
	public void setResultScorer(ResultScorer resultScorer) {
		if (resultScorer == null)
			throw new IllegalArgumentException("ResultScorer");
		this.resultScorer = resultScorer;
	}

	/**
	 * Return a SearchResultList for the given Query.
	 */
	public SearchResultList search(Query query)
		throws QueryNotSupportedException, IOException
	{
		if (baseSearchable == null)
			throw new IllegalStateException("base Searchable is not set");
		// The list keeps the scorer in effect now, so a later setResultScorer does not touch lists
		// already returned. It does re-read this object's read-ahead on every get.
		return new ResultList(this, baseSearchable.search(query), query, resultScorer);
	}

	/**
	 * Return the number of search results read ahead
	 * in order to re-rank the base result list.  
	 * This value is NOT dynamically changed as the query is
	 * processed: the ResultScorer's read-ahead for each query
	 * is added to this value.
	 */
	public int getReadAhead() {
		return readAhead;
	}

	/**
	 * Zero or negative values are refused. The value is added to the scorer's own read-ahead in
	 * each ResultList.get.
	 */
	public void setReadAhead(int readAhead) {
		if (readAhead <= 0)
			throw new IllegalArgumentException("readAhead must be positive");
		this.readAhead = readAhead;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(128);
		sb.append("(");
		sb.append(super.toString());
		sb.append(",readAhead=");
		sb.append(getReadAhead());
		// The default scorer is left out of the text, so only a custom scorer appears.
		if (! (resultScorer instanceof DefaultResultScorer)) {
			sb.append(',');
			sb.append(resultScorer.toString());
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Lazily re-scored view of one base result list. results holds entries already handed out in
	 * final order, and resultSet holds scored entries not yet handed out. Together they cover base
	 * indexes from 0 up to start-1. The term arrays, termDFs and tfmap are filled on first use and
	 * reused afterwards.
	 */
	static class ResultList extends SearchResultListWrapper {
		private RankingSearchable searchable;
		private Query query;
		private String[] words;
		private String[] phrases;
		private String[] wildcards;
		private boolean termsLoaded;
		private ResultScorer resultScorer;
		/**
		 * Maps each term to the number of results containing it. It is either the base list's own
		 * map or one counted here, and countedDFs tells which.
		 */
		private Map termDFs;
		private boolean countedDFs;
		/**
		 * Per-URL cache of computed term frequencies, filled by makeTermTFs when a base result has
		 * none.
		 */
		private Map tfmap;
		private Collection relatedTopics;
		/**
		 * Score of the last entry published; no later entry is published above it.
		 */
		private float lastScore;
		private SortedSet resultSet;
		private List results;

		public ResultList(RankingSearchable searchable,
				SearchResultList baseResultList,
				Query query, ResultScorer resultScorer)
		{
			this.words = null;
			this.phrases = null;
			this.wildcards = null;
			this.termsLoaded = false;
			this.termDFs = null;
			this.countedDFs = false;
			this.tfmap = new HashMap();
			this.relatedTopics = null;
			this.lastScore = Float.MAX_VALUE;
			this.resultSet = new TreeSet();
			this.results = new ArrayList();
			this.searchable = searchable;
			this.baseResultList = baseResultList;
			this.query = query;
			this.resultScorer = resultScorer;
		}

		/**
		 * Publishes results up to index. An index at or past the base list size fails at once,
		 * before any work.
		 */
		public synchronized Object get(int index) {
			if (index >= baseResultList.size())
				throw new IndexOutOfBoundsException();
			loadQueryTerms();

			// read ahead
			SearchResult r = null;
			// Example: a scorer read-ahead of 100 plus the default 200 gives 300, so a call for
			// index 0 scores base indexes 0 through 300. The max keeps at least one result of
			// look-ahead if the sum is zero or negative.
			int readAhead = resultScorer.getReadAhead(this) + searchable.getReadAhead();
			readAhead = Math.max(readAhead, 1);
			// Decided once per list. The base list's frequencies are used if it has any, and a
			// failed read counts as none. Otherwise an empty map is filled here as results are
			// scored.
			if (termDFs == null) {
				Map rawDFs = null;
				try {
					rawDFs = baseResultList.getTermDFs();
				} catch (IOException ex) {
					// nothing to do
				}
				if (rawDFs == null || rawDFs.isEmpty()) {
					// must calculate DFs
					if (termDFs == null)
						termDFs = new HashMap(words.length + phrases.length);
					countedDFs = true;
				} else {
					// DFs were provided
					termDFs = rawDFs;
					countedDFs = false;
				}
			}
			int start;
			int limit;
			// start is the first base index not yet scored: entries already published plus those
			// waiting in the set.
			if (resultSet == null)
				start = results.size();
			else
				start = results.size() + resultSet.size();
			// limit is inclusive and capped at the last base index.
			limit = Math.min(index + readAhead, baseResultList.size() - 1);
			// calculate scores will we lazily calculate DF and IDF
			if (limit >= start) {
				if (countedDFs) {
					// if we searched only by terms and no wildcards,
					// we know the word and phrase DFs
					if (! QueryUtil.isAllTerms(query)
							|| wildcards.length != 0)
					{
						// Each result in the window adds one per term in its term-frequency map.
						// Counting covers only the current window, so counts grow as later windows
						// are read. A read failure or the end of the list stops counting early
						// without failing the call.
						for (int i = start; i <= limit; ++i) {
							try {
								r = new Result((SearchResult) baseResultList.get(i), this, 0);
								updateTermDFs(r);
							} catch (IOException ex) {
								break;
							} catch (IndexOutOfBoundsException ex) {
								// end of results
								break;
							}
						}
					} else {
						// Every word and phrase is given the total result count, and countedDFs is
						// cleared so later windows skip counting. An IOException from
						// getResultCount also clears it and keeps whatever entries were already
						// set.
						try {
							for (int i = 0; i < words.length; ++i)
								termDFs.put(words[i], new Integer(getResultCount()));
							for (int i = 0; i < phrases.length; ++i)
								termDFs.put(phrases[i], new Integer(getResultCount()));
							countedDFs = false;
						} catch (IOException ex) {
							countedDFs = false;
						}
					}
				}
				// Each result is wrapped twice: first with its raw score so the scorer sees the
				// base value, then with the scorer's output, which goes into the sorted set. IO
				// failures here are rethrown unchecked, unlike during counting.
				for (int i = start; i <= limit; ++i) {
					try {
						r = (SearchResult) baseResultList.get(i);
						float rawScore = r.getScore();
						SearchResult t = new Result(r, this, rawScore);
						float d = resultScorer.score(t, this);
						r = new Result(r, this, d);
					} catch (IOException ex) {
						throw new XPARuntimeException(ex);
					} catch (IndexOutOfBoundsException ex) {
						// end of results
						break;
					}
					resultSet.add(r);
				}
			}

			// Takes entries from the set, first in its ordering, until index is published. If the
			// set runs dry, it is dropped and the call fails with IndexOutOfBoundsException.
			while (index >= results.size()) {
				Result result;
				try {
					result = (Result) resultSet.first();
				} catch (NoSuchElementException e) {
					resultSet = null;
					throw new IndexOutOfBoundsException();
				}
				resultSet.remove(result);
				float s = result.getScore();
				// Published scores never rise; an entry scoring above the previous one is
				// republished with the previous score. Example: after 0.80 is published, a pending
				// 0.85 comes out as 0.80, while a 0.70 is kept as is and becomes the new bound.
				if (s <= lastScore) 
				{		
					lastScore = s;
					results.add(result);
				} else
					results.add(new Result(result, this, lastScore));
			}
			// Once every base result is published, the pending set is released and start is
			// computed from results alone.
			if (results.size() == baseResultList.size())
				resultSet = null;
			return results.get(index);
		}

		/**
		 * If no frequencies are set yet and the list is not empty, get(0) sets them as a side
		 * effect of scoring the first window. An empty list gets a shared unmodifiable empty map.
		 */
		public Map getTermDFs() {
			if (termDFs != null)
				return termDFs;
			if (isEmpty())
				return emptyMap;

			get(0);
			return termDFs;
		}

		/**
		 * Adds one to a term's count for each result whose map holds that term, so counts are per
		 * result, not per occurrence.
		 */
		private synchronized void updateTermDFs(SearchResult res) 
			throws IOException
		{
			Map tfs = res.getTermTFs();
			Set keys = tfs.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				if (! termDFs.containsKey(key))
					termDFs.put(key, new Integer(1));
				else {
					int count = ((Integer) termDFs.get(key)).intValue();
					termDFs.put(key, new Integer(count + 1));
				}
			}
		}

		/**
		 * Builds and caches a read-only map of weighted counts for the query's words and phrases.
		 * Weights are 10 for the title, 6 for the description, 1 for keywords and 2 for each extra
		 * value. A count is kept only if it is above zero, and it is capped at 32. Example: a word
		 * stem-matched twice in the title and once in the description gets 10+10+6 = 26.
		 */
		private void makeTermTFs(SearchResult result) throws IOException {
			loadQueryTerms();
			int[] wordCounts = new int[words.length];
			int[] phraseCounts = new int[phrases.length];
			Map tfs = new HashMap(words.length + phrases.length);
			String url;

			try {
				url = result.getURLString();
				count(wordCounts, phraseCounts,	result.getTitle(), 10);
				count(wordCounts, phraseCounts, result.getDescription(), 6);
				count(wordCounts, phraseCounts, result.getFsKeywords(), 1);
				Map extra = result.getExtra();
				// Extra values are cast to String, so a value of any other type fails here with
				// ClassCastException.
				if (extra != null && extra.size() > 0) {
					Iterator iter = extra.values().iterator();
					while (iter.hasNext())
						count(wordCounts, phraseCounts, (String) iter.next(), 2);
				}
			} catch (IOException ex) {
				log.error("RankingSearchable: exception while making termdf", ex);
				// Nothing is cached on failure, so this URL has no TF entry afterwards, and the
				// caller gets the error.
				throw ex;
			}
			for (int i = 0; i < words.length; ++i) {
				if (wordCounts[i] > 0) {
					int tf = Math.min(wordCounts[i], 32);
					tfs.put(words[i], new Integer(tf));
				}
			}
			for (int i = 0; i < phrases.length; ++i) {
				if (phraseCounts[i] > 0) {
					int tf = Math.min(phraseCounts[i], 32);
					tfs.put(phrases[i], new Integer(tf));
				}
			}
			// Keyed by URL string, so results sharing a URL share one cached map.
			tfmap.put(url, Collections.unmodifiableMap(tfs));
		}

		/**
		 * Tokens split on space, semicolon, period, comma and at sign. A token whose PorterEn
		 * mapping equals a word's adds weight, and one whose SoundexLatin1 mapping equals it adds
		 * weight/4, so a token can earn both. Under integer division, weights 1 and 2 add nothing
		 * for the second match, 6 adds 1 and 10 adds 2.
		 */
		private final void count(int[] wordCounts, 
		  						int[] phraseCounts, 
		  						String text, 
		  						int weight) 
		{
			loadQueryTerms();
			Mapping soundex = new SoundexLatin1();
			Mapping stemmer = new PorterEn();

			// Null or empty text adds nothing.
			if (text == null || text.length() == 0)
				return;
			StringTokenizer st = new StringTokenizer(text, " ;.,@");
			String[] codes = new String[words.length];
			String[] stems = new String[words.length];
			for (int i = 0; i < words.length; ++i) {
				codes[i] = soundex.map1(words[i]);
				stems[i] = stemmer.map1(words[i]);
			}
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				String tokenStem = stemmer.map1(token);
				String tokenCode = soundex.map1(token);
				for (int i = 0; i < words.length; ++i) {
					if (tokenStem != null && tokenStem.equals(stems[i]))
						wordCounts[i] += weight;
					if (tokenCode != null && tokenCode.equals(codes[i]))
						wordCounts[i] += (weight / 4);
				}
			}
			String surface = text;
			String lower = text.toLowerCase();
			for (int i = 0; i < phrases.length; ++i) {
				String phraseLower = phrases[i].toLowerCase();
				// A phrase given all in lower case matches the lowered text regardless of case,
				// while any other phrase must match its exact case. Matches don't overlap because
				// the search resumes past each hit, so abab is found once in ababab.
				if (phrases[i].equals(phraseLower)) {
					int index = 0;
					while (index != -1) {
						index = lower.indexOf(phraseLower, index);
						if (index != -1) {
							phraseCounts[i] += weight;
							index += phrases[i].length();
						}
					}
				} else {
					int index = 0;
					while (index != -1) {
						index = surface.indexOf(phrases[i], index);
						if (index != -1) {
							phraseCounts[i] += weight;
							index += phrases[i].length();
						}
					}
				}
			}
		}

		/**
		 * Runs once per list. It gathers terms from the base list's frequency keys and from the
		 * query's text; either source may fail or be empty without stopping the other. The set
		 * drops duplicates, and each term is then sorted as a phrase if it contains a space, else
		 * a wildcard if it contains * or ?, else a word.
		 */
		private final synchronized void loadQueryTerms() {
			if (termsLoaded)
				return;
			Set termsSet = new HashSet(40);
			try {
				// pick up terms from base searchable
				Map dfs = baseResultList.getTermDFs();
				if (dfs != null && !dfs.isEmpty()) {
					Iterator iter = dfs.keySet().iterator();
					while (iter.hasNext())
						termsSet.add((String) iter.next());
				}
			} catch (IOException ex) {
				// nothing to do
			}
			try {
				// pick up terms from query
				termsSet.addAll(QueryUtil.extractText(query));
			} catch (QueryNotSupportedException ex) {
				// nothing to do
			}
			List words = new ArrayList(40);
			List phrases = new ArrayList(40);
			List wildcards = new ArrayList(40);
			Iterator iter = termsSet.iterator();
			while (iter.hasNext()) {
				String term = (String) iter.next();
				if (term.indexOf(' ') != -1)
					phrases.add(term);
				else if (term.indexOf('*') != -1 || term.indexOf('?') != -1)
					wildcards.add(term);
				else
					words.add(term);
			}
			this.words = (String[]) words.toArray(new String[0]);
			this.phrases = (String[]) phrases.toArray(new String[0]);
			this.wildcards = (String[]) wildcards.toArray(new String[0]);
			this.termsLoaded = true;
		}
	}

	/**
	 * Carries a new score for a base result. Its term frequencies come from the base result's own
	 * map, then the list's per-URL cache, and otherwise are built on the spot.
	 */
	private static final class Result extends SearchResultWrapper {
		private float score;
		private ResultList srl;

		private Map termTFs = null;

		Result(SearchResult result, ResultList srl, float score) {
			this.baseResult = result;
			this.srl = srl;
			this.score = score;
		}

		public float getScore() {
			return score;
		}

		/**
		 * The map found is kept in the field, so later calls skip every lookup.
		 */
		public Map getTermTFs() throws IOException {
			if (termTFs != null)
				return termTFs;
			Map rawTermTFs = baseResult.getTermTFs();
			if (rawTermTFs != null && ! rawTermTFs.isEmpty()) {
				termTFs = rawTermTFs;
				return termTFs;
			}
			// Locking on the list, which get() holds while it scores, means each URL's frequencies
			// are built by one thread at a time, and the lock order is the same as get()'s.
			synchronized (srl) {
				Map cachedTermTFs = (Map) srl.tfmap.get(baseResult.getURLString());
				if (cachedTermTFs != null) {
					termTFs = cachedTermTFs;
					return termTFs;
				}
				srl.makeTermTFs(this);
				termTFs = (Map) srl.tfmap.get(baseResult.getURLString());
				return termTFs;
			}
		}
	} // class Result

	/**
	 * Shared default scorer used by each RankingSearchable until setResultScorer replaces it.
	 */
	public static final ResultScorer RESULT_SCORER = new DefaultResultScorer();
	/**
	 * Public and not final, so it can be changed for the whole program, but each new instance
	 * copies it only once.
	 */
	public static int READ_AHEAD = 200;
	private static final Map emptyMap = 
		Collections.unmodifiableMap(new HashMap(0));

}
