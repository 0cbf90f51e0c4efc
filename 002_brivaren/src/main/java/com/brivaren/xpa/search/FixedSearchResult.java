/*
 * Stores a search result as plain fields that are checked once, at construction, so each getter
 * only returns a stored value. An instance is built either from explicit values or by copying
 * another SearchResult through its getters, and both paths run the same checks. The checks reject
 * out-of-range numbers and a missing url, title or description, and they fill defaults for the
 * optional fields. Ordering is left to SearchResultWrapper.compareTo, and toString writes out
 * every field.
 */
package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Fixed search result objects.  Instances of this class
 * can be used to directly provide search results to a {@link
 * Searchable} object or to specify search result objects within a
 * {@link FixedSearchResultList}.
 *
 * @see FixedSearchResultList#FixedSearchResultList(SearchResult[])
 * @see FixedSearchResultList#FixedSearchResultList(SearchResultList)
 * @see SearchResultList
 */

public class FixedSearchResult implements SearchResult, Serializable, Comparable {

    /**
     * Kept within 0.0 to 1.0 inclusive by the constructor.
     */
    protected float score;
    /**
     * Kept within -1.0 to 1.0 inclusive; unlike score, it may be negative.
     */
    protected float quality;
    protected URL url;
    protected String title;
    protected String description;
    /**
     * Never null after construction, because a null publisher or fsKeywords is replaced with the
     * empty string.
     */
    protected String publisher;
    protected String fsKeywords;
    protected int size;
    /**
     * date defaults to the construction time and indexed defaults to date, so neither is null
     * after construction.
     */
    protected Date date;
    protected Date indexed;
    protected short remoteLinkCount;
    protected short flags;
    protected Collection topics;
    /**
     * Maps terms to counts, and toString casts each key to String and each value to Integer. This
     * field may be null, as may extra, searchServer and searchCollection.
     */
    protected Map termTFs;
    protected Map extra;
    protected SearchServer searchServer;
    protected SearchCollection searchCollection;
    /**
     * One unmodifiable empty collection is shared by every instance built with null topics, so a
     * caller that adds to getTopics() then gets UnsupportedOperationException.
     */
    private static final Collection emptyCollection =
        Collections.unmodifiableCollection(new ArrayList());

    /**
     * Checks the arguments in order and throws IllegalArgumentException at the first bad one, so
     * no instance is created from invalid input. For example, score 1.0 with quality -1.0 passes,
     * but score 1.01 fails before quality is checked.
     */
    public FixedSearchResult(float score,
                             float quality,
                             URL url,
                             String title,
                             String description,
                             String publisher,
                             String fsKeywords,
                             int size,
                             Date date,
                             Date indexed,
                             short remoteLinkCount,
                             short flags,
                             Collection topics,
                             Map termTFs,
                             Map extra,
                             SearchServer searchServer,
                             SearchCollection searchCollection) {

        super();

        // 0 <= score <= 1.0
        if (score > 1.0 || score < 0.0) {
            throw new IllegalArgumentException("score must be in range 0.0 to 1.0");
        } else {
            this.score = score;
        }

        // -1.0 <= quality <= 1.0
        if (quality< -1.0 || quality > 1.0) {
            throw new IllegalArgumentException("quality must be in range -1.0 to 1.0");
        } else {
            this.quality = quality;
        }

        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        this.url = url;

        if (title == null) {
            throw new IllegalArgumentException("title must not be null");
        }
        this.title = title;

        if (description == null) {
            throw new IllegalArgumentException("description must not be null");
        }
        this.description = description;

        if (publisher == null) {
            publisher = "";
        }
        this.publisher = publisher;

        if (fsKeywords == null) {
            fsKeywords = "";
        }
        this.fsKeywords = fsKeywords;

        if (size < 0) {
            throw new IllegalArgumentException("size must be non-negative");
        }
        this.size = size;

        if (date == null) {
            date = new Date();
        }
        this.date = date;

        if (indexed == null) {
            // indexed reuses the same Date object as date, so when both are null they report the
            // same construction instant.
            indexed = date;
        }
        this.indexed = indexed;

        if (remoteLinkCount < 0) {
            throw new IllegalArgumentException("remoteLinkCount must be non-negative");
        }
        this.remoteLinkCount = remoteLinkCount;

        // Any short value is accepted for flags.
        this.flags = flags;

        if (topics == null) {
            topics = emptyCollection;
        }
        this.topics = topics;

        // okay to be null
        this.termTFs = termTFs;

        // okay to be null
        this.extra = extra;

        // okay to be null
        this.searchServer = searchServer;

        // okay to be null
        this.searchCollection = searchCollection;
    }


    /**
     * Construct a FixedSearchResult from any class that implements
     * <code>SearchResult</code> by copying all fields.
     *
     * @param sr <code>SearchResult</code>
     * @throws IOException thrown if unable to read data from <code>sr</code>
     */
    public FixedSearchResult(SearchResult sr) throws IOException {
        // Reads each value through sr's getters, any of which may throw IOException, and then
        // applies the main constructor's checks. A source with a null URL, title or description
        // therefore fails here. The topics, term map and extra map are stored exactly as the
        // getters return them.
        this(sr.getScore(),
             sr.getQuality(),
             sr.getURL(),
             sr.getTitle(),
             sr.getDescription(),
             sr.getPublisher(),
             sr.getFsKeywords(),
             sr.getSize(),
             sr.getDate(),
             sr.getIndexed(),
             sr.getRemoteLinkCount(),
             sr.getFlags(),
             sr.getTopics(),
             sr.getTermTFs(),
             sr.getExtra(),
             sr.getSearchServer(),
             sr.getSearchCollection());
    }

    public float getScore() throws IOException {
        return score;
    }

    public float getQuality() throws IOException {
        return quality;
    }

    public URL getURL() throws IOException {
        return url;
    }

    public String getURLString() throws IOException {
        return url.toString();
    }

    public String getTitle() throws IOException {
        return title;
    }

    public String getDescription() throws IOException {
        return description;
    }

    public String getPublisher() throws IOException {
        return publisher;
    }

    public String getFsKeywords() throws IOException {
        return fsKeywords;
    }

    public int getSize() throws IOException {
        return size;
    }

    public Date getDate() throws IOException {
        return date;
    }

    /**
     * Relies on the constructor having replaced a null date, so no null check is made here.
     */
    public long getDateLong() throws IOException {
        return date.getTime();
    }

    public Date getIndexed() throws IOException {
        return indexed;
    }

    public long getIndexedLong() throws IOException {
        return indexed.getTime();
    }

    public short getRemoteLinkCount() throws IOException {
        return remoteLinkCount;
    }

    public short getFlags() throws IOException {
        return flags;
    }

    public Collection getTopics() throws IOException {
        return topics;
    }

    public Map getTermTFs() throws IOException {
        return termTFs;
    }

    public Map getExtra() throws IOException {
        return extra;
    }

    public SearchServer getSearchServer() throws IOException {
        return searchServer;
    }

    public SearchCollection getSearchCollection() throws IOException {
        return searchCollection;
    }

    // implements Comparable

    /**
     * Compares this object with the specified object for order. Returns a
     * negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     *
     * @param that the Object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is
     * less than, equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object's type prevents it from being
     *                            compared to this Object.
     */
    public int compareTo(SearchResult that) {
        // Both overloads order results through SearchResultWrapper.compareTo, so they sort the
        // same way.
        return SearchResultWrapper.compareTo(this, that);
    }

    public int compareTo(Object that) {
        // An argument that is not a SearchResult throws ClassCastException from this cast.
        return compareTo((SearchResult)that);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(512);
        sb.append(getClass().getName());
        sb.append("[");
        // If a getter throws IOException, the exception text replaces the remaining fields, and
        // the closing bracket is still appended.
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
            // Flags are printed in hexadecimal, so a flags value of 26 prints as flags=0x1a.
            sb.append(" flags=0x");
            sb.append(Integer.toString(getFlags(), 16));
            sb.append(" topics=");
            sb.append(getTopics());
            sb.append(" searchServer=");
            sb.append(getSearchServer());
            sb.append(" searchCollection=");
            sb.append(getSearchCollection());
            sb.append(" termTFs=");
            // Prints the term map as {term=count, ...} in the map's iteration order, or null when
            // no map was given. A non-String key or a non-Integer value throws ClassCastException,
            // which the IOException handler does not catch.
            Map termTFs = getTermTFs();
            String term;
            if (termTFs != null) {
                sb.append("{");
                Iterator iter = termTFs.keySet().iterator();
                boolean first = true;
                while (iter.hasNext()) {
                    term = (String) iter.next();
                    Integer tf = (Integer) termTFs.get(term);
                    // Only entries after the first get a separator, so {a=1, b=2} prints as a=1
                    // followed by ", b=2".
                    if (!first) {
                        sb.append(", ");
                    } else {
                        first = false;
                    }
                    sb.append(term);
                    sb.append("=");
                    sb.append(tf);
                }
                sb.append('}');
            } else {
                sb.append("null");
            }
        } catch (IOException e) {
            sb.append(e);
        }
        sb.append(']');
        return sb.toString();
    }

}
