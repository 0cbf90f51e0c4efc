package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.net.URL;

/**
 * Indicates that the {@link SearchResultList} should have the
 * given <code>url</code> with the given <code>modifier</code>.
 */
public class URLQuery
    extends Query
{
    private URL url;
    private char modifier;
    private transient int hashCode;
    
    /**
     * Constructs an {@link Query#OPTIONAL} URL query for the
     * given <code>url</code>.
     *
     * @throws IllegalArgumentException if <code>url</code> is null
     */
    public URLQuery(URL url) {
        this(url, OPTIONAL);
    }
    
    /**
     * Constructs a URL query for the given <code>url</code>
     * with the given <code>modifier</code>.
     *
     * @throws IllegalArgumentException if <code>url</code> is null
     * @throws IllegalArgumentException if <code>modifier</code> is not one of
     * {@link Query#OPTIONAL},
     * {@link Query#REQUIRED} and {@link Query#EXCLUDED}
     */
    public URLQuery(URL url, char modifier) {
        if (url == null) {
            throw new IllegalArgumentException("null url");
        }
        if (modifier != REQUIRED && modifier != EXCLUDED && modifier != OPTIONAL) {
            throw new IllegalArgumentException("modifier");
        }
        this.url = url;
        this.modifier = modifier;
    }
    
    /** Returns the URL for this query. */
    public URL getURL() { return url; }
    /** Returns the modifier for this query. */
    public char getModifier() { return modifier; }
    
    /**
     * Compares this query to the specified object for equality.
     *
     * @return <code>true</code> if the objects have the same modifier and
     * <code>url</code> values, <code>false</code> otherwise
     */
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (getClass() != o.getClass()) { return false; }
        URLQuery q = (URLQuery)o;
        if (modifier != q.modifier) { return false; }
        if (!url.equals(q.url)) { return false; }
        return true;
    }
    
    /** Returns the hash code for this URL query. */
    public int hashCode() {
        int hashCode = this.hashCode;
        if (hashCode != 0) {
            return hashCode;
        }
        else {
            hashCode = getClass().hashCode();
            hashCode = (hashCode << 1) ^ (url.hashCode());
            hashCode = (hashCode << 1) ^ (modifier);
            this.hashCode = hashCode;
            return hashCode;
        }
    }
    
    /** Returns the URL query's string representation. */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("URLQuery(");
        Util.appendRepr(sb, url);
        if (modifier != OPTIONAL) {
            sb.append(',');
            switch (modifier) {
                case REQUIRED: sb.append("Query.REQUIRED"); break;
                case EXCLUDED: sb.append("Query.EXCLUDED"); break;
                case OPTIONAL: sb.append("Query.OPTIONAL"); break;
            }
        }
        sb.append(')');
        return sb.toString();
    }
}
