package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a document to be indexed.  Even though this class is not
 * immutable, it is not designed to be thread-safe.
 * 
 * 
 */
public class IndexerDocument implements Serializable
{
    private String title;
    private String description;
    private String publisher;
    private URL url;
    private int size;
    /**
     * Kept as epoch milliseconds rather than a Date. A caller changing a Date it passed in or got
     * back does not alter the document.
     */
    private long date;
    private short flags;
    /**
     * Always a PythonDictionary. Both the constructor and setExtra convert any other Map.
     */
    private PythonDictionary extra;		// str -> str
    private Locale locale;
    private Collection text;			// IndexerText
    private Collection terms;			// IndexerText

    /**
     *  Constructs an instance of IndexerDocument from the given values.
     */
    public IndexerDocument(String title,
                    String description,
                    String publisher,
                    URL url, 
                    int size, 
                    Date date, 
                    short flags, 
                    Map extra, 
                    Locale locale, 
                    Collection text, 
                    Collection terms)
    {
        // Arguments are checked in this order, and the first null found is the one reported.
        // locale is the one reference not checked, so it may be null after construction.
        if (title == null)
            throw new IllegalArgumentException("null title");
        else if (description == null)
            throw new IllegalArgumentException("null description");
        else if (publisher == null)
            throw new IllegalArgumentException("null publisher");
        else if (url == null)
            throw new IllegalArgumentException("null url");
        else if (date == null)
            throw new IllegalArgumentException("null date");
        else if (extra == null)
            throw new IllegalArgumentException("null extra");
        else if (text == null)
            throw new IllegalArgumentException("null text");
        else if (terms == null)
            throw new IllegalArgumentException("null terms");

        this.title = title;
        this.description = description;
        this.publisher = publisher;
        this.url = url;
        this.size = size;
        this.date = date.getTime();
        this.flags = flags;
        // A PythonDictionary passed in is stored as is and stays shared with the caller. Any other
        // Map goes through the PythonDictionary constructor.
        if (!(extra instanceof PythonDictionary))
            extra = new PythonDictionary(extra);
        this.extra = (PythonDictionary)extra;
        this.locale = locale;
        // text and terms are stored by reference, so later changes to the caller's collections
        // show through here.
        this.text = text;
        this.terms = terms;
    }

    /**
     * Gets the document's title.
     *
     * @return  the document's title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the document's title.
     *
     * @param   title	the new title value.
     * @throws  IllegalArgumentException    if <code>title</code> is
     *		<code>null</code>.
     */
    public void setTitle(String title) {
        if (title == null)
            throw new IllegalArgumentException("null title");
        this.title = title;
    }

    /**
     * Gets the document's description.
     *
     * @return  the document's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the document's description.
     *
     * @param   description  the new description value.
     * @throws  IllegalArgumentException    if <code>description</code> is
     *		<code>null</code>.
     */
    public void setDescription(String description) {
        if (description == null)
            throw new IllegalArgumentException("null description");
        this.description = description;
    }

    /**
     * Gets the document's publisher.
     *
     * @return  the document's publisher.
     */
    public String getPublisher() {
        return publisher;
    }

    /**
     * Sets the document's publisher.
     *
     * @param   publisher   the new publisher value.
     * @throws  IllegalArgumentException    if <code>publisher</code> is
     *		<code>null</code>.
     */
    public void setPublisher(String publisher) {
        if (publisher == null)
            throw new IllegalArgumentException("null publisher");
        this.publisher = publisher;
    }

    /**
     * Gets the document's URL.
     *
     * @return  the document's URL.
     */
    public URL getURL() {
        return url;
    }

    /**
     * Sets the document's URL.
     *
     * @param   url	the new URL value.
     * @throws  IllegalArgumentException    if <code>url</code> is
     *		<code>null</code>.
     */
    public void setURL(URL url) {
        if (url == null)
            throw new IllegalArgumentException("null url");
        this.url = url;
    }

    /**
     * Gets the document's size.
     *
     * @return  the document's size.
     */
    public int getSize() {
        return size;
    }

    /**
     * Sets the document's size.
     *
     * @param   size	the new size value.
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Gets the document's date.
     *
     * @return  the document's date.
     */
    public Date getDate() {
        // Returns a fresh Date on each call. Changing it does not change the stored time.
        return new Date(date);
    }

    /**
     * Sets the document's date.
     *
     * @param   date	the new date value.
     * @throws  IllegalArgumentException    if <code>date</code> is
     *		<code>null</code>.
     */
    public void setDate(Date date) {
        if (date == null)
            throw new IllegalArgumentException("null date");
        this.date = date.getTime();
    }

    /**
     * Gets the document's flags.
     *
     * @return  the document's flags.
     */
    public short getFlags() {
        return flags;
    }

    /**
     * Sets the document's flags.
     *
     * @param   flags	the new flags value.
     */
    public void setFlags(short flags) {
        this.flags = flags;
    }

    /**
     * Gets the mapping from property names to property values.
     *
     * @return  mapping from property names to property values.
     */
    public Map getExtra() {
	// Returns the stored dictionary itself, so changes made through it affect this document.
	return extra;
    }

    /**
     * Sets the document's extra properties.
     *
     * @param   extra   mapping from extra property names to values.
     * @throws  IllegalArgumentException    if <code>extra</code> is
     *		<code>null</code>.
     */
    public void setExtra(Map extra) {
        if (extra == null)
            throw new IllegalArgumentException("null extra");
        if (!(extra instanceof PythonDictionary))
            extra = new PythonDictionary(extra);
        this.extra = (PythonDictionary)extra;
    }

    /**
     * Gets the locale for the document.
     *
     * @return  the locale for the document.
     */
    public Locale getLocale() {
	return locale;
    }

    /**
     * Sets the locale for the document.
     *
     * @param	locale	new locale.
     * @throws  IllegalArgumentException    if <code>locale</code> is
     *		<code>null</code>.
     */
    public void setLocale(Locale locale) {
        // Unlike the constructor, this rejects a null locale.
        if (locale == null)
            throw new IllegalArgumentException("null locale");
        this.locale = locale;
    }

    /**
     * Gets the document's text.
     *
     * @return  this document's text.
     */
    public Collection getText() {
	return text;
    }

    /**
     * Sets the document's text.
     *
     * @param   text	the new text value.
     * @throws  IllegalArgumentException    if <code>text</code> is
     *		<code>null</code>.
     */
    public void setText(Collection text) {
        if (text == null)
            throw new IllegalArgumentException("null text");
        this.text = text;
    }

    /**
     * Gets the document's terms.
     *
     * @return  this document's terms.
     */
    public Collection getTerms() {
	return terms;
    }

    /**
     * Sets the document's terms.
     *
     * @param   terms	the new terms value.
     * @throws  IllegalArgumentException    if <code>terms</code> is
     *		<code>null</code>.
     */
    public void setTerms(Collection terms) {
        if (terms == null)
            throw new IllegalArgumentException("null terms");
        this.terms = terms;
    }

    /**
     * Single-line summary. It omits the text and terms collections; toString(true) adds them.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("IndexerDocument[");
        sb.append("url="); Util.appendRepr(sb, getURL());
        sb.append(" title="); Util.appendRepr(sb, getTitle());
        sb.append(" description="); Util.appendRepr(sb, getDescription());
        sb.append(" publisher="); Util.appendRepr(sb, getPublisher());
        sb.append(" size="); sb.append(getSize());
        sb.append(" date="); Util.appendRepr(sb, getDate());
        // Flags are printed in hex after a literal "0x" prefix.
        sb.append(" flags=0x"); sb.append(Util.hex(getFlags()));
        sb.append(" extra="); 
        Map extra = getExtra();
        // getExtra can be overridden in a subclass, so its result is converted again before
        // encode, which needs a PythonDictionary.
        if (!(extra instanceof PythonDictionary))
            extra = new PythonDictionary(extra);
        ((PythonDictionary)extra).encode(sb);
        sb.append(" locale="); Util.appendRepr(sb, getLocale());
        sb.append("}]");
        return sb.toString();
    }

    /**
     * With verbose false this is the same as toString(). With verbose true, each text entry and
     * then each term entry follows on its own line.
     */
    public String toString(boolean verbose) {
	if (!verbose) {
	    return toString();
	}

	StringBuffer sb = new StringBuffer(2048);
	sb.append(toString());
  	sb.append("\nText:");
	Iterator i;
  	for (i = getText().iterator(); i.hasNext(); ) {
	    sb.append("\n");
	    sb.append(i.next().toString());
  	}
	sb.append("\nTerms:");
	for (i = getTerms().iterator(); i.hasNext(); ) {
	    sb.append("\n");
	    sb.append(i.next().toString());
	}
	return sb.toString();
    }
}
