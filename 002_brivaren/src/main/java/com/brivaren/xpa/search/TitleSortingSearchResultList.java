package com.brivaren.xpa.search;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A SearchResultList sorted by title.  Results with empty titles are
 * sorted after those with titles and are ordered by URL among themselves.
 * Remaining ties are broken by SearchResultWrapper.compareTo.
 *
 * <p/> Sorted list will include at most sortSize results, as given to the
 * constructor.
 *
 * @see SearchResultWrapper#compareTo(SearchResult, SearchResult)
 */
public class TitleSortingSearchResultList extends SearchResultListWrapper {

	private final Comparator comparator;
	/**
	 * Only the first sortSize results of the base order are read and sorted, not the best sortSize
	 * titles overall. Results the TreeSet drops as equal do not count toward this limit.
	 */
	private final int sortSize;
	private List results;
	private Exception exception;

	private static final class Cmp implements Comparator {
		private Collator collator;

		public Cmp(Locale locale) {
			// Titles collate in the given locale's order, unlike the plain String order used by
			// the tie-break.
			collator = Collator.getInstance(locale);
		}

		public int compare(Object o1, Object o2) {
			if (o1 == o2) {
				return 0;
			}

			if (o1 == null) {
				return 1; // nulls get sorted last
			}
			if (o2 == null) {
				return -1;
			}

			// non-SearchResult objects sort after SearchResult objects
			if (!(o1 instanceof SearchResult)) {
				if (o2 instanceof SearchResult) {
					return 1;
				}
				return 0;
			}
			if (!(o2 instanceof SearchResult)) {
				return -1;
			}

			try {
				SearchResult r1 = (SearchResult) o1;
				SearchResult r2 = (SearchResult) o2;

				String title1 = r1.getTitle();
				String title2 = r2.getTitle();
				
				// empty titles sort after non-empty ones
				int length1 = title1.length();
				int length2 = title2.length();
				
				// Empty titles sort last. Example: titles "" and "Zebra" give 1, placing the empty
				// one after. Two empty titles fall back to collating their URL strings.
				if (length1 == 0 && length2 != 0) return 1;
				else if (length1 != 0 && length2 == 0) return -1;
				else if (length1 == 0 && length2 == 0) {
					// if titles are both empty, sort by URL
					title1 = r1.getURLString();
					title2 = r2.getURLString();
				}
				// sort by title
				int result = collator.compare(title1,title2);
				// if the titles differ
				if (result != 0) return result;
		
				// then sort by score, quality, date, indexed date, title,
				// description, URL, publisher, size and remote link count.
				return SearchResultWrapper.compareTo(r1, r2);
			}
			catch (IOException ex) {
				throw new XPARuntimeException(ex);
			}
		}
	}

	/**
	 * Create a TitleSortingSearchResultList from another
	 * SearchResultList object and a Locale.
	 *
	 * @param sr	the SearchResultList to sort
	 * @param locale Locale for the Collator object
	 * @param sortSize the maximum number of elements to sort
	 */
	public TitleSortingSearchResultList(
			SearchResultList sr,
			Locale locale,
			int sortSize) {
		super(sr);
		comparator = new Cmp(locale);
		this.sortSize = sortSize;
	}

	private synchronized void getResults() {
		if (results != null) {
			return;
		}
		// A TreeSet keeps only one of any results the comparator ranks equal.
		SortedSet sortedSet = new TreeSet(comparator);
		Iterator iterator = baseResultList.iterator();
		try {
			while (iterator.hasNext() && sortedSet.size() < sortSize) {
				try {
					Object o = iterator.next();
					if (o instanceof SearchResult) {
						sortedSet.add(o);
					}
				}
				catch (SecurityException ex) {
					// skip elements we can't handle
				}
			}
		}
		catch (NoSuchElementException ex) {
			// done
		}
		catch (XPARuntimeException ex) {
			// An IOException in the comparator arrives here wrapped. Collection stops, the results
			// gathered so far are kept, and the error is saved for get.
			exception = ex;
		}
		results = new ArrayList(sortedSet);
	}

	// AbstractList methods
	public int size() {
		int size = Math.min(baseResultList.size(), sortSize);
		// once sorted, the sorted results are the list; only when an error
		// stopped the sorting may it report more, for get to throw the error
		if (results != null) {
			size = exception == null ? results.size() : Math.max(size, results.size());
		}
		return size;
	}

	public synchronized Object get(int index) {
		if (results == null) {
			getResults();
		}
		// An index below size() but past the collected results means an error stopped collection
		// early. In that case the saved error is rethrown.
		if (index >= results.size()) {
			if (index >= size()) {
				throw new IndexOutOfBoundsException("Index: "+index);
			}
			else if (exception != null) {
				// an error occurred while collecting the results
				throw new XPARuntimeException(exception);
			}
		}
		return results.get(index);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(getClass().getName());

		sb.append("(");
		sb.append(baseResultList);
		sb.append(',');
		sb.append(sortSize);
		sb.append(')');
		return sb.toString();
	}

}
