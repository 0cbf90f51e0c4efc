package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

/**
 * A <code>URLStatus</code> object encapsulates the status of a 
 * URL from the point of view of the spidering and indexing processes of 
 * an Brivaren server. The <code>URLStatus</code> contains data that was
 * computed during the most recent retrieval and indexing attempts, so
 * querying an <code>URLStatus</code> object is much faster than
 * attempting to retrieve the URL directly from another application.
 * <p>
 * The attributes of an <code>URLStatus</code> are loaded from the Brivaren
 * server when the <code>URLStatus</code> is instantiated, and are not
 * updated afterwards. To update an existing <code>URLStatus</code> object
 * one must get a new object from the server again.
 * <p>
 * <code>URLStatus</code> objects do not provide any means of administering 
 * or updating the Brivaren server's status information.
 */
public final class URLStatus {
    private URL url;
    private BrivarenServer server;
    private BrivarenCollection collection;

    private int hopsFromRoot;
    private String remoteAnchorText;
    private String remoteProximateText;
    private boolean queued;

    private String contentType;
    private String charset;
    private int size;
    private long hash;
    private Locale locale;

    private int lastResponseCode;
    private String lastResponseMessage;
    private int originalResponseCode;
    private String originalResponseMessage;

    private long revisitDate;
    private long lastModified;
    private long expires;
    private long indexed;

    private long errorDate;
    private int errorCount;
    
    private String referringURL;
    
	/**
	 * Builds a <code>URLStatus</code> object from the tuple returned by the
	 * Brivaren API.  If the tuple names a collection known to the server,
	 * that collection replaces the one passed in.
	 */
	URLStatus(BrivarenServer server, BrivarenCollection collection, PythonTuple tuple) throws IOException {
		this.server = server;
		this.collection = collection;
		
		// A malformed URL at position 0 makes construction fail, because MalformedURLException is
		// an IOException.
		url = BrivarenServer.newURL((String)tuple.get(0));

		// The tuple is read by fixed position, 0 through 21, with an optional 22. A collection
		// name the server doesn't know keeps the collection passed in.
		String colname = (String)tuple.get(1);
		if (colname != null) {
		    BrivarenCollection col = (BrivarenCollection) server.getSearchCollection(colname);
		    if (col != null)
		        this.collection = col;
		}

		hopsFromRoot = ((Number)tuple.get(2)).intValue();
		remoteAnchorText = (String)tuple.get(3);
		remoteProximateText = (String)tuple.get(4);
		// Any nonzero value means queued.
		queued = ((Number)tuple.get(5)).intValue() != 0;

		contentType = (String)tuple.get(6);
		charset = (String)tuple.get(7);
		size = ((Number)tuple.get(8)).intValue();
		// The hash is rebuilt from two 32-bit halves: high from 9, low from 10. The mask stops the
		// low half from sign-extending. For example, high 1 and low -1 give 0x1FFFFFFFF =
		// 8589934591; without the mask the result would be -1.
		hash = ((long)((Number)tuple.get(9)).intValue() << 32) |
			   ((long)((Number)tuple.get(10)).intValue() & 0xFFFFFFFFL);
		String la = (String)tuple.get(11);
		// No language code leaves the locale null.
		locale = la != null ? BrivarenServer.la_locale(la) : null;

		lastResponseCode = ((Number)tuple.get(12)).intValue();
		lastResponseMessage = (String)tuple.get(13);
		originalResponseCode = ((Number)tuple.get(14)).intValue();
		originalResponseMessage = (String)tuple.get(15);

		// Dates arrive as int seconds. -1 means absent and must stay -1, because the getters and
		// toString test for it. Any other value becomes milliseconds, so 1000 becomes 1000000.
		revisitDate = ((Number)tuple.get(16)).intValue();
		lastModified = ((Number)tuple.get(17)).intValue();
		expires = ((Number)tuple.get(18)).intValue();
		indexed = ((Number)tuple.get(19)).intValue();

		errorDate = ((Number)tuple.get(20)).intValue();
		errorCount = ((Number)tuple.get(21)).intValue();

		// Older tuples with only 22 elements leave referringURL null.
		referringURL = tuple.size() > 22 ? (String) tuple.get(22) : null;
		
		if (revisitDate != -1)
		    revisitDate *= 1000L;
		if (lastModified != -1)
		    lastModified *= 1000L;
		if (expires != -1)
		    expires *= 1000L;
		if (indexed != -1)
		    indexed *= 1000L;
		if (errorDate != -1)
		    errorDate *= 1000L;
	}

	/**
	 * Returns the URL being described by this <code>URLStatus</code> object.
	 */
	public URL getURL() {
		return url;
	}

	/**
	 * Returns the server being describe by this <code>URLStatus</code> object.
	 */
	public BrivarenServer getBrivarenServer() {
		return server;
	}

	/**
	 * Returns the collection being described by this <code>URLStatus</code>
	 * object.
	 */
	public BrivarenCollection getBrivarenCollection() {
		return collection;
	}

    /**
     * Returns the number of hops between the start URL for a spider and
     * the URL being described by this <code>URLStatus</code> object.
     * @return  the number of hops from the spider's start URL, or -1 if
     *     the URL being described did not originate from a spider
     */
    public int getHopsFromRoot() {
        return hopsFromRoot;
    }
    
    /**
     * gets the referring URL which caused this URL to be indexed
     * @return The URL or null if none is known or it is malformed
     */
    public URL getReferringURL() {
        // The referrer is kept as a string and parsed on each call. A malformed value yields null
        // rather than an exception.
        if (referringURL == null) return null;
        try { 
            return server.newURL(referringURL); 
        } catch (MalformedURLException e) { 
            return null; 
        }
    }

	/**
	 * Returns the anchor text (i.e: link text) which referred to the URL
	 * when it was last detected while parsing HTML.
	 * @return  the anchor text recorded by Brivaren for the URL, or
	 *     <code>null</code> if no anchor text is available
	 */
	public String getRemoteAnchorText() {
		return remoteAnchorText;
	}

	/**
	 * Returns the proximate text (i.e: text in the text adjacent to the link)
	 * recorded by a referring URL that led Brivaren to request this URL.
	 * @return  the proximate text recorded by Brivaren for the URL, or
	 *     <code>null</code> if no proximate text is available
	 */
	public String getRemoteProximateText() {
		return remoteProximateText;
	}

	/**
	 * Returns whether this URL is currently waiting in this Brivaren
	 * server's index queue.
	 * @return  true iff the URL is queued, false otherwise
	 */
	public boolean getQueued() {
		return queued;
	}

	/**
	 * Returns the content type returned by the server when the
	 * URL was fetched.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the character set used to interpret the content of the
	 * URL when it was fetched.
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Returns the size recorded when the URL was spidered for indexing.
	 * @return  the size of the URL, or -1 if the size
	 *     is unknown or not available
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Returns a hashcode Brivaren uses to recognize re-indexes of
	 * the same file.
	 * @return  the hashcode Brivaren assigned to the URL, or -1 if
	 *     none is available
	 */
	public long getHash() {
		return hash;
	}

	/**
	 * Returns the last Locale Brivaren detected the URL being written in
	 * during the last indexing pass over the URL.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the last HTTP response code returned while trying to index the
	 * URL.
	 * @return  the last HTTP response code returned for the URL, or -1 if
	 *     no response code is available
	 */
	public int getLastResponseCode() {
		return lastResponseCode;
	}

	/**
	 * Returns the HTTP message returned with the response code the last time
	 * Brivaren tried to fetch the URL.
	 * @return  the last HTTP response message returned for the URL, or
	 *     <code>null</code> if no response message is available
	 */
	public String getLastResponseMessage() {
		return lastResponseMessage;
	}

	/**
	 * Returns the HTTP response code that was returned when Brivaren first
	 * tried to index the URL.
	 * @return  the first HTTP response code returned for the URL, or -1 if
	 *     no response code is available
	 */
	public int getOriginalResponseCode() {
		return originalResponseCode;
	}

	/**
	 * Returns the HTTP message returned with the response code the first time
	 * Brivaren tried to fetch the URL.
	 * @return  the first HTTP response message returned for the URL, or
	 *     <code>null</code> if no response message is available
	 */
	public String getOriginalResponseMessage() {
		return originalResponseMessage;
	}

    /**
     * Returns the time a URL is next scheduled to be revisited by a
     * collection's spider.
     * @return  the next time the URL will be spidered, or
     *     <code>null</code> if no time is available
     */
	public Date getRevisitDate() {
		// A new Date is built on each call, so callers cannot alter the stored time.
		if (revisitDate == -1)
			return null;
		return new Date(revisitDate);
	}

	/**
	 * Returns the last modification date returned in the HTTP header of
	 * the last response from a request for the URL.
	 * @return  the header modification date for the URL, or
	 *     <code>null</code> if no modification time is available
	 */
	public Date getLastModified() {
		if (lastModified == -1)
			return null;
		return new Date(lastModified);
	}

	/**
	 * Returns the expiration date returned in the HTTP header of
	 * the last response from a request for the URL.
	 * @return  the header expiration date for the URL, or
	 *     <code>null</code> if no expiration date is available
	 */
	public Date getExpires() {
		if (expires == -1)
			return null;
		return new Date(expires);
	}

	/**
	 * Returns the time that Brivaren last indexed the URL.
	 * @return  the time the URL was indexed, or null if the URL has
	 *     not been indexed
	 */
	public Date getIndexed() {
		if (indexed == -1)
			return null;
		return new Date(indexed);
	}

	/**
	 * Returns the last date Brivaren recorded an error happening while
	 * trying to fetch the URL.
	 * @return  the last error date recorded for the URL, or
	 *     <code>null</code> if no error date is available
	 */
	public Date getErrorDate() {
		if (errorDate == -1)
			return null;
		return new Date(errorDate);
	}

	/**
	 * Returns the number of consecutive errors Brivaren has seen while
	 * trying to fetch the URL since the last time the URL was indexed
	 * successfully.
	 * @return  the number of consecutive errors, or -1 if this information
	 *     is not available
	 */
	public int getErrorCount() {
		return errorCount;
	}

    /**
     * Gives the collection ID, or null when there is no collection.
     */
    private String col() {
        return collection != null ? collection.getID() : null;
    }

	/**
	* Returns a string representation of the value of the
	* <code>URLStatus</code> object.
	*/
	public String toString() {
		// Fields at their absent value (-1, null, or false for queued) are left out of the output.
		StringBuffer sb = new StringBuffer(512);
		sb.append("BrivarenURLStatus[");

		sb.append("url=");
		sb.append(url);

		sb.append(" server=");
		sb.append(server);

        if (collection != null) {
            sb.append(" collection=");
            sb.append(collection);
        }
        
        if (hopsFromRoot != -1) {
            sb.append(" hopsFromRoot=");
            sb.append(hopsFromRoot);
        }
        
        if (referringURL != null) {
            sb.append(" referringURL=");
            Util.appendRepr(sb, referringURL);
        }
       
		if (remoteAnchorText != null) {
			sb.append(" remoteAnchorText=");
			Util.appendRepr(sb, remoteAnchorText);
		}

		if (remoteProximateText != null) {
			sb.append(" remoteProximateText=");
			Util.appendRepr(sb, remoteProximateText);
		}

		if (queued)
			sb.append(" queued=" + queued);

		if (contentType != null) {
			sb.append(" contentType=");
			Util.appendRepr(sb, contentType);
		}

		if (charset != null) {
			sb.append(" charset=");
			Util.appendRepr(sb, charset);
		}

		if (size != -1) {
			sb.append(" size=");
			sb.append(size);
		}

		// A real hash whose halves combine to -1 is also left out.
		if (hash != -1) {
			sb.append(" hash=");
			sb.append(hash);
		}

		if (locale != null) {
            sb.append(" locale=");
            sb.append(locale);
		}

		if (lastResponseCode != -1) {
			sb.append(" lastResponseCode=");
			sb.append(lastResponseCode);
		}

		if (lastResponseMessage != null) {
			sb.append(" lastResponseMessage=");
			Util.appendRepr(sb, lastResponseMessage);
		}

		if (originalResponseCode != -1) {
			sb.append(" originalResponseCode=");
			sb.append(originalResponseCode);
		}

		if (originalResponseMessage != null) {
			sb.append(" originalResponseMessage=");
			Util.appendRepr(sb, originalResponseMessage);
		}

		if (revisitDate != -1) {
			sb.append(" revisitDate=");
			Util.appendRepr(sb, getRevisitDate());
		}

		if (lastModified != -1) {
			sb.append(" lastModified=");
			Util.appendRepr(sb, getLastModified());
		}

		if (expires != -1) {
			sb.append(" expires=");
			Util.appendRepr(sb, getExpires());
		}

		if (indexed != -1) {
			sb.append(" indexed=");
			Util.appendRepr(sb, getIndexed());
		}

		if (errorDate != -1) {
			sb.append(" errorDate=");
			Util.appendRepr(sb, getErrorDate());
		}

		if (errorCount != -1) {
			sb.append(" errorCount=");
			sb.append(errorCount);
		}

		sb.append(']');
		return sb.toString();
	}
}
