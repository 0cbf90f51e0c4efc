package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A java implementation of the Searchable interface that uses keywords.
 *
 */
public class KeywordSearchable implements Searchable, Serializable {

    private transient Map keywordTable = new HashMap();
    private boolean exact = false;

    private transient List locales = new ArrayList(1);

    /**
     * Default KeywordSearchable constructor.
     * Locale is set to the default.
     */
    public KeywordSearchable() {
        this.locales.add(Locale.getDefault());
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // transient field initializers are not run on deserialization
        keywordTable = new HashMap();
        locales = new ArrayList(1);
        locales.add(Locale.getDefault());
    }

    /**
     * Turn on or off exact matches.
     *
     * Satisfying queries with exact matches assures that the SearchResultList
     * result is the same as directly searching for a Query whose
     * Queries.unparse() string is the keyword.  Otherwise, the results
     * for all phrases inferred from the Query are combined.
     */
    public void setExact(boolean exact) {
        this.exact = exact;
    }

    /**
     * Check if exact queries are turned on.
     */
    public boolean getExact() {
        return exact;
    }

    /**
     * Get the keywords.  The lists of SearchResults are not cloned.
     */
    public synchronized Map getMap() {
        return Collections.unmodifiableMap(keywordTable);
    }

    /**
     * Get locale.  Only the first locale is returned.
     */
    public Locale getLocale() {
        // The constructor and setLocales keep the list non-empty, so index 0 exists.
        return (Locale)locales.get(0);
    }

    /**
     * Get Locale list.
     */
    public Collection getLocales() {
        return locales;
    }

    /**
     * Set Locale list.
     *
     * @param locales non-empty list of {@link Locale} objects
     */
    public void setLocales(List locales) {
	if (locales == null) {
	    throw new IllegalArgumentException("null Locale list");
	}
	if (locales.isEmpty()) {
	    throw new IllegalArgumentException("empty Locale list");
	}
	for (Iterator iter = locales.iterator(); iter.hasNext(); ) {
	    if (! (iter.next() instanceof Locale) ) {
		throw new IllegalArgumentException("non-Locale object in list");
	    }
	}
        // The list is stored by reference and checked only here, so later changes by the caller
        // show up in this object unchecked.
        this.locales = locales;
    }

    /**
     * Canonical form of a keyword is how it is stored internally.
     * This implementation uses the trimmed, lowercased form of the keyword.
     */
    protected String canonicalForm(String s) {
        // Example: "  New York " becomes "new york". add, delete, deleteAll and get all pass
        // through this, so lookups ignore case and surrounding whitespace.
        return s.trim().toLowerCase();
    }

    /**
     * Add a SearchResult to the keyword's entry.
     */
    public synchronized void add(String keyword, SearchResult res) {
        if (res == null) {
            throw new IllegalArgumentException("SearchResult cannot be null");
        }
        if (keyword == null) {
            throw new IllegalArgumentException("keyword cannot be null");
        }

        keyword = canonicalForm(keyword);

        FixedSearchResultList l =
            (FixedSearchResultList)keywordTable.get(keyword);
        if (l == null) {
            l = new FixedSearchResultList();
            keywordTable.put(keyword, l);
        }
        l.add(res);
    }

    /**
     * Delete a SearchResult from the keyword's entry.
     */
    public synchronized void delete(String keyword, SearchResult res) {
        if (keyword == null) {
            throw new IllegalArgumentException("keyword cannot be null");
        }

        keyword = canonicalForm(keyword);

        FixedSearchResultList l =
            (FixedSearchResultList)keywordTable.get(keyword);
        // An unknown keyword is a no-op. A list emptied by remove stays in the table.
        if (l == null) return;
        l.remove(res);
    }

    /**
     * Delete a keyword's entry.
     */
    public synchronized void deleteAll(String keyword) {
        if (keyword == null) {
            throw new IllegalArgumentException("keyword cannot be null");
        }

        keyword = canonicalForm(keyword);

	keywordTable.remove(keyword);
    }

    /**
     * Add a SearchResult to all the keyword's entries.
     */
    public void add(String[] keywords, SearchResult res) {
        // Not synchronized as a whole; each keyword is added under its own lock. A null element
        // throws after the earlier keywords were already added.
        if (res == null) {
            throw new IllegalArgumentException("SearchResult cannot be null");
        }
        if (keywords == null) {
            throw new IllegalArgumentException("keyword cannot be null");
        }
        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            add(keyword, res);
        }
    }

    /**
     * Delete a SearchResult from all of the keyword's entries.
     */
    public void delete(String[] keywords, SearchResult res) {
        if (keywords == null) {
            throw new IllegalArgumentException("keyword cannot be null");
        }
        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            delete(keyword, res);
        }
    }

    /**
     * Add an entire list of SearchResults to each keyword's entry.
     */
    public void addAll(String[] keywords, SearchResultList srl) {
	if (keywords == null) {
	    throw new IllegalArgumentException("keyword cannot be null");
	}
	if (srl == null) {
	    throw new IllegalArgumentException("SearchResultList cannot be null");
	}
	try {
	    for (Iterator iter = srl.iterator(); iter.hasNext(); ) {
		SearchResult res = (SearchResult)iter.next();
		add(keywords, res);
	    }
	} catch (NoSuchElementException e) {
	    // end of list reached.
	}
    }

    /**
     * Remove an entire list of SearchResults from each keyword's entry.
     */
    public void deleteAll(String[] keywords, SearchResultList srl) {
	if (keywords == null) {
	    throw new IllegalArgumentException("keyword cannot be null");
	}
	if (srl == null) {
	    throw new IllegalArgumentException("SearchResultList cannot be null");
	}
	try {
	    for (Iterator iter = srl.iterator(); iter.hasNext(); ) {
		SearchResult res = (SearchResult)iter.next();
		delete(keywords, res);
	    }
	} catch (NoSuchElementException e) {
	    // end of list reached.
	}
    }

    /**
     * Delete these key's entries.
     */
    public void deleteAll(String[] keywords) {
        for (int i = 0; i < keywords.length; i++) {
            String keyword = keywords[i];
            deleteAll(keyword);
        }
    }

    /**
     * Get the result list for the given keyword.
     * This will return the single list kept for that keyword, not a clone.
     */
    public synchronized SearchResultList get(String qt) {
        // Returns null for an unknown keyword; callers must check for it.
        qt = canonicalForm(qt);
        return (SearchResultList)keywordTable.get(qt);
    }

    public SearchResultList search(Query query) {
        if (exact) {
            return searchExact(query);
        } else {
            return searchAny(query);
        }
    }

    public SearchResultList searchExact(Query query) {
        try {
            // The query's unparsed text is used as the keyword. A query that cannot be unparsed
            // yields the shared empty list.
            String qt = QueryUtil.unparse(query);
            SearchResultList srl = get(qt);
            if (srl != null) return srl;
            else             return emptyResultList;
        } catch (QueryNotSupportedException e) {
            return emptyResultList;
        }
    }

    public SearchResultList searchAny(Query query) {
        FixedSearchResultList finalSRL = new FixedSearchResultList();
        HashSet finalSet = new HashSet();

        try {
            List terms = QueryUtil.inferPhrases(query);

            // sort longer terms before shorter ones
            Collections.sort(terms, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((String)o2).length() - ((String)o1).length();
                }
            });

            for (int i = 0; i < terms.size(); i++) {
                String qt = (String)terms.get(i);
                SearchResultList srl = get(qt);
                if (srl == null || srl.size() < 1) continue;
                for (int j = 0; j < srl.size(); j++) {
                    try {
                        SearchResult sr = (SearchResult)srl.get(j);
                        // finalSet keeps each result once, at the position of the longest phrase
                        // that matched it.
                        if (finalSet.contains(sr)) continue;
                        finalSet.add(sr);
                        finalSRL.add(sr);
                    } catch (NoSuchElementException e) {
                        // empty list
                    } catch (IndexOutOfBoundsException e) {
                        // list shrank meanwhile
                    }
                }
            }
            return finalSRL;
        } catch (QueryNotSupportedException e) {
            return emptyResultList;
        }
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append(getClass().getName());
        sb.append("(Exact=" + exact + ",{");
         Iterator iterator = keywordTable.keySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            String keyword = (String)iterator.next();
            if (!first) sb.append(",\n  ");
            first = false;
            sb.append(keyword);

            sb.append(":{");
            SearchResultList srl = (SearchResultList)keywordTable.get(keyword);
            Iterator iter = srl.iterator();
            boolean firstResult = true;
            try {
                while (iter.hasNext()) {
                    SearchResult res = (SearchResult)iter.next();
                    if (!firstResult) sb.append(",\n    ");
                    firstResult = false;
                    sb.append(res.toString());
                }
            } catch (NoSuchElementException e) {
                // ignore the rest of search results by ending this list
            }
            sb.append("}");
        }
        sb.append("}");
        sb.append(")");
        return sb.toString();
    }

    //======================================================
    // Miscellaneous

    protected static final SearchResultList emptyResultList =
        new FixedSearchResultList();
}
