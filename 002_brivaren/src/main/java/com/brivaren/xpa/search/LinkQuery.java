package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.net.URL;

/** 
 * The <tt>LinkQuery</tt> represents a search for a given link
 * on a page.
 */

public class LinkQuery extends Query {
    
    private URL     url;
    private char    modifier;
    
    /** For hashCode() */
    private transient int hashCode;
    
    /**
     * Constructor.
     *
     * @param url The URL to search for in links.
     */
    public LinkQuery(URL url) {
        this(url, Query.OPTIONAL);
    }
    
    /**
     * Constructor.
     *
     * @param url The URL to search for in links.
     * @param modifier One of
     *   {@link Query#REQUIRED}, {@link Query#OPTIONAL}, or
     *   {@link Query#EXCLUDED}. 
     */
    public LinkQuery(URL url, char modifier) {
        if (url == null) {
            throw new IllegalArgumentException("null url");
        }
        // Only the three modifier constants are accepted, so toString and equals never see another
        // value.
        if (!(modifier == Query.REQUIRED || modifier == Query.OPTIONAL ||
            modifier == Query.EXCLUDED)) {
            throw new IllegalArgumentException("modifier");
        }
        this.url = url;
        this.modifier = modifier;
    }
    
    /**
     * @return The URL to search for in links.
     */
    public URL getURL() { return url; }
    
    /** 
     * Get the Query modifier.
     * @return One of {@link #REQUIRED}, {@link #OPTIONAL}, 
     *         or  {@link #EXCLUDED}.
     */
    public char getModifier() { return modifier; }
    
    /** Checks for equality. */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        
        LinkQuery q = (LinkQuery)o;
        if (this.modifier != q.modifier) return false;
        // Equality and hashing follow java.net.URL, which may resolve host names to compare them.
        if (!this.url.equals(q.url)) return false;
        return true;
    }
    
    /** Returns hashCode. */
    public int hashCode() {
	// The hash is cached in a transient field and recomputed after deserialization. Zero means
	// "not yet computed", so a hash that is really 0 is recomputed on every call. url and modifier
	// never change after construction, so the cached value stays valid.
	int hashCode = this.hashCode;
        if (hashCode != 0) return hashCode;
        // Mixing in the class hash matches the getClass check in equals, so a subclass with the
        // same URL and modifier usually hashes differently.
        hashCode = getClass().hashCode();
        hashCode = (hashCode << 1) ^ url.hashCode();
        hashCode = (hashCode << 1) ^ modifier;
	this.hashCode = hashCode;
        return hashCode;
    }
    
    /** Generates string. */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("LinkQuery(");
        Util.appendRepr(sb, url);
        // OPTIONAL is left out, so the default form prints as LinkQuery(url), mirroring the
        // one-argument constructor.
        if (modifier != Query.OPTIONAL) {
            sb.append(',');
            switch (modifier) {
            case Query.EXCLUDED:
                sb.append("Query.EXCLUDED");
                break;
            case Query.REQUIRED:
                sb.append("Query.REQUIRED");
                break;
            case Query.OPTIONAL:
                sb.append("Query.OPTIONAL");
                break;
            }
        }
        sb.append(')');
        return sb.toString();
    }
}
