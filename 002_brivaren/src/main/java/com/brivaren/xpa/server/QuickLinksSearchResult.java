package com.brivaren.xpa.server;

import com.brivaren.xpa.search.FixedSearchResult;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchResultWrapper;
import com.brivaren.xpa.search.SearchServer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Represents a link added using the Quick Links feature.
 * <P>Wraps a SearchResult and adds methods to support Collection membership.
 * Also suported are title and description overrides.
 */
public class QuickLinksSearchResult extends SearchResultWrapper implements SearchResult {
    
    /**
     * A null title or description means no override: the getters fall back to the wrapped result.
     */
    private String title = null;
    private String description = null;
    private List collections = null;

    /** Gets the ID to use in the collections search argument for a link that
     *  should appear in all collections (known as global Quick Links).
     */
    public static final String ALL_COLLECTIONS = "all_collections";

    /**
     * Wraps an existing result. The base result, collections and description must not be null.
     */
    QuickLinksSearchResult(SearchResult baseResult,
                           String title,
                           String description,
                           List collections) {
        if (baseResult == null)
            throw new IllegalArgumentException("baseResult can not be null");
        if (collections == null)
            throw new IllegalArgumentException("collections can not be null");
        if (description == null)
            throw new IllegalArgumentException("description can not be null");
        this.baseResult = baseResult;
        // A null or empty title, or an empty description, is stored as null, so the wrapped
        // result's own value is used instead.
        if(title == null || title.length()==0)
            this.title = null;
        else
            this.title = title;
        if(description.length()==0)
            this.description = null;
        else
            this.description = description;
        // Copies the caller's list, so later changes to that list do not change this link's
        // membership.
        this.collections = new ArrayList(collections.size());
        this.collections.addAll(0,collections);
    }

    /** Create a search result from a URL, with the given title and
     *  description.
     *  @param urlObject used internally to refer to the URL whose result
     *  we should return.
     *  @param brivaren used internally to refer to the search server.
     *  @param title custom document title, must not be <i>null</i>
     *  @param description custom document description, must not be <i>null</i>
     */
    QuickLinksSearchResult(URL urlObject,
                           SearchServer brivaren,
                           String title,
                           String description,
                           List collections) {
        if (urlObject == null)
            throw new IllegalArgumentException("urlObject can not be null");
        if (collections == null)
            throw new IllegalArgumentException("collections can not be null");
        if (brivaren == null)
            throw new IllegalArgumentException("brivaren can not be null");
        if (title == null)
            throw new IllegalArgumentException("title can not be null");
        if (description == null)
            throw new IllegalArgumentException("description can not be null");

        // Builds a result from the URL alone. The same timestamp is passed twice, and the shared
        // empty collection and maps are passed for the remaining arguments. Unlike the other
        // constructor, an empty title or description is kept as an override.
        Date now = new Date();
        this.collections = new ArrayList(collections.size());
        this.collections.addAll(0,collections);
        this.title = title;
        this.description = description;
        baseResult = new FixedSearchResult(1.0F, 0.0F, urlObject, title,
                description, "", "", 0, now, now, (short) 0, (short) 0,
                emptyCollection, emptyMap, emptyMap, brivaren, null);
    }

    public String getTitle() throws IOException {
        if (title != null) {
            return title;
        }
        return super.getTitle();
    }

    public String getDescription() throws IOException {
        if (description != null) {
            return description;
        }
       return super.getDescription();
    }

    /** Tells whether the {@link #getDescription()} result contains
     * HTML: true only if a custom description is set and the server
     * is at least version 5.1.0.
     */
    public boolean hasHTMLDescription() {
        try {
            // A server that is not an BrivarenServer never reports an HTML description.
            if (!(getSearchServer() instanceof BrivarenServer))
                return false;
            BrivarenServer brivaren = (BrivarenServer)getSearchServer();
            return (description != null && brivaren.versionAtLeast(5,1,0));
        }
        catch (IOException e) {
            // If the version cannot be read, only whether a custom description is set decides the
            // answer.
            return (description != null);
        }
    }

    /** Returns 1.0.
     */
    public float getScore() {
        // The score is always 1, whatever the wrapped result scores.
        return 1;
    }

    /** Get a list of the IDs for the Collections that this Quick Link
     *  should be visible in.  The list may contain
     *  {@link #ALL_COLLECTIONS} to signify that this is a global
     *  Quick Link.
     * @return list of collections.
     */
    public List getCollections() {
	    // A read-only view, so callers cannot change which collections the link appears in.
	    return Collections.unmodifiableList(collections);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" collections=[");
        Iterator it = getCollections().iterator();
        boolean first = true;
        while (it.hasNext()) {
            if (!first)
                sb.append(",");
            else
                first = false;
            // Every collection ID must be a String, or this cast throws ClassCastException.
            sb.append((String) it.next());
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Shared immutable empties, passed to every URL-built result instead of allocating new ones.
     */
    private final static Collection emptyCollection = Collections.EMPTY_LIST;
    private final static Map emptyMap = Collections.EMPTY_MAP;
}
