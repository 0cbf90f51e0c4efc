package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * A decorator for a SearchResult.  This class simply implements
 * the SearchResult interface but forwards all calls to the
 * base result passed as an argument to the constructor, or
 * specified through the setter method <code>setSearchResult</code>.
 * This class is designed as a basis for constructing other decorators.
 *
 * @see SearchResult
 */
public class SearchResultWrapper implements SearchResult, Comparable {

	/**
	 * Null until set. Once set it cannot be replaced by a different result.
	 */
	protected SearchResult baseResult = null;

	/**
	 * Create a SearchResultWrapper object with no base SearchResult.
	 * Methods of this object won't work until baseResult is set
	 * through <code>setSearchResult</code>.
	 */
	public SearchResultWrapper() {
	}

	/**
	 * Create a SearchResultWrapper object for the specified SearchResult.
	 *
	 * @param sr Any valid SearchResult object will work.  However, if
	 * sr is <code>null</code>, or this object, an exception will be
	 * thrown.
	 */
	public SearchResultWrapper(SearchResult sr) {
		setSearchResult(sr);
	}

	/**
	 * Returns the base SearchResult.
	 *
	 * @return returns the base SearchResult set earlier, or <code>null</code>
	 * if none has been set.
	 */
	public SearchResult getSearchResult() {
		return baseResult;
	}

	/**
	 * Sets the SearchResult for this object.
	 *
	 * @param baseResult base SearchResult for this instance to work with
	 * @exception IllegalArgumentException if baseResult is <code>null</code>,
	 * or itself, or the base SearchResult has already been set to a different
	 * base result.
	 */
	public void setSearchResult(SearchResult baseResult) {
		if (baseResult == null) {
			throw new IllegalArgumentException("baseResult is null");
		}
		// A wrapper whose base is itself would forward every call back to itself without end.
		if (baseResult == this) {
			throw new IllegalArgumentException("cannot set self as baseResult");
		}
		// Setting the same instance again is allowed; only a different result is rejected.
		if (this.baseResult != null && this.baseResult != baseResult) {
			throw new IllegalArgumentException("baseResult already set");
		}
		this.baseResult = baseResult;
	}

	/*
	 * SearchResult interface methods
	 */

	/**
	 * Get the score value of this hit.  Forwards the call to
	 * baseResult.
	 *
	 * @return	score
	 * @exception IOException on I/O error
	 */
	public float getScore()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getScore();
	}

	/**
	 * Get the quality value of this hit.  Forwards the call to
	 * baseResult.
	 *
	 * @return	quality value
	 * @exception IOException on I/O error
	 */
	public float getQuality()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getQuality();
	}

	/**
	 * Get the URL of this hit.  Forwards the call to the baseResult.
	 *
	 * @return The URL of this hit.
	 * @exception IOException on I/O error
	 */
	public URL getURL()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getURL();
	}

	/**
	 * Get the string form of URL of this hit.  Forwards the call to the
	 * baseResult method.
	 *
	 * @return The string form of the URL of this hit.
	 * @exception IOException on I/O error
	 */
	public String getURLString()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getURLString();
	}

	/**
	 * Get the title of this hit as recorded by the search server.
	 * Forwards the call to the baseResult.
	 *
	 * @return the title of this document
	 * @exception IOException on I/O error
	 */
	public String getTitle()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getTitle();
	}

	/**
	 * Get the description of this hit as recorded by the search server.
	 * Forwards the call to the baseResult method.
	 *
	 * @return  the description of this document
	 * @exception IOException on I/O error
	 */
	public String getDescription()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getDescription();
	}

	/**
	 * Get the publisher string of this hit as recorded by the search server.
	 * Forwards the call to the baseResult method.
	 *
	 * @return  the publisher string of this document
	 * @exception IOException on I/O error
	 */
	public String getPublisher()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getPublisher();
	}

	/**
	 * Get the value of the FS Keyword metadata of this hit.  Forwards
	 * the call to the baseResult method.
	 *
	 * @return  the FS Keyword metadata of this document
	 * @exception IOException on I/O error
	 */
	public String getFsKeywords()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getFsKeywords();
	}

	/**
	 * Get the size of this hit as logged by the search server.  Forwards
	 * the call to the baseResult.
	 *
	 * @return  the size of this document
	 * @exception IOException on I/O error
	 */
	public int getSize()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getSize();
	}

	/**
	 * Get the date of this hit as a Date object.
	 * Forwards the call to the baseResult method.
	 *
	 * @return the date of the document
	 * @exception IOException on I/O error
	 */
	public Date getDate()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getDate();
	}

	/**
	 * Get the date of this hit in long time format.  Forwards the call
	 * to the baseResult.
	 *
	 * @return  the date of the document as a long value
	 * @exception IOException on I/O error
	 */
	public long getDateLong()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getDateLong();
	}

	/**
	 * Get the indexed timestamp of this hit as a Date.
	 * Forwards the call to the baseResult.
	 *
	 * @return	when the document was indexed
	 * @exception IOException on I/O error
	 */
	public Date getIndexed()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getIndexed();
	}

	/**
	 * Get the index timestamp of this hit as a long value.  Forwards
	 * the call to the baseResult.
	 *
	 * @return  when the document was indexed, as a long value
	 * @exception IOException on I/O error
	 */
	public long getIndexedLong()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getIndexedLong();
	}

	/**
	 * Get the number of remote sites that link to this hit.  Forwards
	 * the call to the baseResult.
	 *
	 * @return  number of remote sites with pages that link to this document
	 * @exception IOException on I/O error
	 */
	public short getRemoteLinkCount()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getRemoteLinkCount();
	}

	/**
	 * Get the flags for this hit.  Forwards the call to the
	 * baseResult.
	 *
	 * @return  flags
	 * @exception IOException on I/O error
	 */
	public short getFlags()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getFlags();
	}

	/**
	 * Get the collection of topics this result belongs to.
	 * Forwards the call to the baseResult.
	 *
	 * @return  a Collection of topics
	 * @exception IOException on I/O error
	 */
	public Collection getTopics()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getTopics();
	}

	/**
	 * Get the map of term to term-frequencies.  Forwards the call to
	 * the baseResult.
	 *
	 * @return  a Map with String keys and Integer values, the latter
	 * specifying the term frequency of the term in this SearchResult's
	 * document
	 * @exception IOException on I/O error
	 */
	public Map getTermTFs()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getTermTFs();
	}

	/**
	 * Get a map of implementation-specific extra information for this
	 * search result.  Forwards the call to the baseResult.
	 *
	 * @return	a Map of extra information
	 * @exception IOException on I/O error
	 */
	public Map getExtra()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getExtra();
	}

	/**
	 * Get the search server that generated this SearchResult.
	 * Forwards the call to the baseResult method.
	 *
	 * @return search server object
	 * @exception IOException on I/O error
	 */
	public SearchServer getSearchServer()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getSearchServer();
	}

	/**
	 * Get the SearchCollection object from which this SearchResult was
	 * produced.
	 * Forwards the call to the baseResult method.
	 *
	 * @return the SearchCollection object
	 * @exception IOException on I/O error
	 */
	public SearchCollection getSearchCollection()
	throws IOException {
		if (baseResult == null) {
			throw new IllegalStateException("baseResult is null");
		}
		return baseResult.getSearchCollection();
	}
	
	
	/*
	 * Comparison method
	 */

	/**
	 * Compare two SearchResult objects for order.  Result objects
	 * with higher score, quality or date stamp sort ahead.
	 *
	 * @param r1 first SearchResult for comparison
	 * @param r2 second SearchResult for comparison
	 */
	public static int compareTo(SearchResult r1, SearchResult r2) {
		/*
		 * quick exit cases
		 */
		if (r1 == r2) {
			return 0;
		}
		// Nulls sort after any result. Two nulls were already handled by the identity check above
		// and compare equal.
		if (r2 == null) {
			return -1; // nulls get sorted last.
		}
		if (r1 == null) {
			return 1;
		}

		// Numeric keys compare in reverse, so a higher score, quality, date, indexed time, size or
		// remote link count comes first. Example: scores 0.9 and 0.5 give -1, putting the 0.9
		// result ahead. A NaN is neither less nor greater than anything, so it falls through to
		// the next key.
		try {
			float r1Score = r1.getScore();
			float r2Score = r2.getScore();
			if (r1Score < r2Score) {
				return 1;
			}
			else if (r1Score > r2Score) {
				return -1;
			}
			
			float r1Quality = r1.getQuality();
			float r2Quality = r2.getQuality();
			if (r1Quality < r2Quality) {
				return 1;
			}
			else if (r1Quality > r2Quality) {
				return -1;
			}
			
			long r1Date = r1.getDateLong();
			long r2Date = r2.getDateLong();
			if (r1Date < r2Date) {
				return 1;
			}
			else if (r1Date > r2Date) {
				return -1;
			}
			
			long r1Indexed = r1.getIndexedLong();
			long r2Indexed = r2.getIndexedLong();
			if (r1Indexed < r2Indexed) {
				return 1;
			}
			else if (r1Indexed > r2Indexed) {
				return -1;
			}

			/*
			 * still equal: compare the titles
			 */
			int cmp = r1.getTitle().compareTo(r2.getTitle());
			// cmp comes from String.compareTo, so these strings order by UTF-16 code units, not by
			// locale. The signed difference is returned as is, not only its sign.
			if (cmp != 0) {
				return cmp;
			}
			
			/*
			 * then the descriptions, in plain string order
			 */
			cmp = r1.getDescription().compareTo(r2.getDescription());
			if (cmp != 0) {
				return cmp;
			}
			
			/*
			 * then the URL strings
			 */
			cmp = r1.getURLString().compareTo(r2.getURLString());
			if (cmp != 0) {
				return cmp;
			}
			
			/*
			 * then the publishers
			 */
			cmp = r1.getPublisher().compareTo(r2.getPublisher());
			if (cmp != 0) {
				return cmp;
			}
			
			// Sizes widen to long; the larger document sorts ahead.
			long r1Size = r1.getSize();
			long r2Size = r2.getSize();
			if (r1Size < r2Size) {
				return 1;
			}
			else if (r1Size > r2Size) {
				return -1;
			}
			long r1Remote = r1.getRemoteLinkCount();
			long r2Remote = r2.getRemoteLinkCount();
			if (r1Remote < r2Remote) {
				return 1;
			}
			else if (r1Remote > r2Remote) {
				return -1;
			}
		}
		catch (IOException ex) {
		}
		// Reached when every key ties, or when an IOException skips all remaining keys. Falls back
		// to toString order, so results whose strings differ still get a definite order.
		return r1.toString().compareTo(r2.toString());
	}

	/**
	 * Same ordering as the static form, with this result as the first argument.
	 */
	public int compareTo(SearchResult that) {
		return compareTo(this, that);
	}

	/**
	 * The argument is cast without a check, so a non-SearchResult throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return compareTo((SearchResult) o);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(512);
		sb.append(getClass().getName());
		sb.append("[");
		// Every getter may throw. On an IOException or an unset base, the exception text replaces
		// the remaining fields, so the string is cut short instead of the call failing.
		try {
			sb.append("score=");
			sb.append(getScore());
			sb.append(" quality=");
			sb.append(getQuality());
			sb.append(" url=");
			sb.append(getURL());
			sb.append(" title=");
			Util.appendRepr(sb, getTitle());
			sb.append(" description=");
			Util.appendRepr(sb, getDescription());
			sb.append(" publisher=");
			Util.appendRepr(sb, getPublisher());
			sb.append(" fsKeywords=");
			Util.appendRepr(sb, getFsKeywords());
			sb.append(" size=");
			sb.append(Long.toString(getSize()));
			sb.append(" date=");
			Util.appendRepr(sb, getDate());
			sb.append(" indexed=");
			Util.appendRepr(sb, getIndexed());
			sb.append(" remoteLinkCount=");
			sb.append(getRemoteLinkCount());
			// Flags widen from short with sign extension, so a negative value prints signed: -1
			// gives 0x-1, not 0xffff.
			sb.append(" flags=0x");
			sb.append(Integer.toString(getFlags(), 16));
			sb.append(" topics=");
			sb.append(getTopics());
			sb.append(" searchServer=");
			sb.append(getSearchServer());
			sb.append(" searchCollection=");
			sb.append(getSearchCollection());
			// Printed as {term=tf, ...}, or {null} when the map is null.
			sb.append(" termTFs={");
			Map termTFs = getTermTFs();
			if (termTFs != null) {
				Iterator iterator = termTFs.keySet().iterator();
				boolean first = true;
				while (iterator.hasNext()) {
					String term = (String) iterator.next();
					Integer tf = (Integer) termTFs.get(term);
					if (!first) {
						sb.append(", ");
					}
					else {
						first = false;
					}
					sb.append(term);
					sb.append("=");
					sb.append(tf);
				}
			}
			else {
				sb.append("null");
			}
			sb.append('}');
		}
		catch (IOException e) {
			sb.append(e);
		}
		catch (IllegalStateException e) {
			sb.append(e);
		}
		sb.append(']');
		return sb.toString();
	}

}
