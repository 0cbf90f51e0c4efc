/*
 * Builds a read-only search hit from a positional tuple returned by a BrivarenServer, decoding its
 * fields in a fixed order and accepting shorter tuples that leave out the trailing topic, extra
 * and highlight fields. Title and description are kept both whole and as split pieces for
 * highlighting, and each getter fills in whichever form is missing on its first call and caches
 * it. Topics are resolved lazily through the server from the stored IDs, and the collection is
 * looked up by name on each call.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResult;
import com.brivaren.xpa.search.SearchServer;
import com.brivaren.xpa.search.SearchTopic;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BrivarenSearchResult implements SearchResult
{
	private float score;
	private String title;
	private String description;
	private String url;
	private String publisher;
	private String fsKeywords;
	private int size;
	private long date;
	private long indexed;
	private short flags;
	private short remoteLinkCount;
	private String collection;
	private Map termTFs;
	private float quality;
	private Collection topicIDs;
	private Map extra;
	private String mimeType = null;
	private String highlightMode = null;
	private String[] splitDescription = null;
	private String[] splitTitle = null;

	private BrivarenServer server;

	/**
	 * The first 14 fields, score through quality, are read unconditionally and cast to fixed
	 * types, so the tuple must hold them in this order.
	 */
	BrivarenSearchResult(
		BrivarenServer server,
		PythonTuple tuple)
	{
		this.server = server;

		int field = 0;
		// Score arrives as an integer in hundredths, so 87 becomes 0.87f; quality below is decoded
		// the same way.
		score = ((Number)tuple.get(field++)).intValue() * 0.01f;
		title = (String)tuple.get(field++);
		description = (String)tuple.get(field++);
		if (description != null) {
			description = description.replace(DESCRIPTION_HEAVY_SPARKLE,
							  BrivarenSearchResult.DESCRIPTION_SEPARATOR);
		}
		url = (String)tuple.get(field++);
		publisher = (String)tuple.get(field++);
		fsKeywords = (String)tuple.get(field++);
		size = ((Number)tuple.get(field++)).intValue();
		// Date and indexed arrive in seconds and are scaled to milliseconds; the 1000L factor
		// makes the product long, so 2000000000 gives 2000000000000 without int overflow.
		date = ((Number)tuple.get(field++)).intValue() * 1000L;
		indexed = ((Number)tuple.get(field++)).intValue() * 1000L;
		// Narrowing to short wraps any value outside -32768 to 32767.
		flags = (short)((Number)tuple.get(field++)).intValue();
		remoteLinkCount = (short)((Number)tuple.get(field++)).intValue();
		collection = (String)tuple.get(field++);
		// Term frequencies come as null, which maps to the shared empty map, or as a PythonList
		// wrapped in EntryOrderMap, or as a Map; both non-null forms are made unmodifiable.
		Object o = tuple.get(field++);
		if (o == null) o = BrivarenServer.emptyMap;
		else if (o instanceof PythonList)
		{
			o = Collections.unmodifiableMap(
				new EntryOrderMap((PythonList)o));
		}
		else o = Collections.unmodifiableMap((Map)o);
		termTFs = (Map)o;
		quality = ((Number)tuple.get(field++)).intValue() * 0.01f;
		// Each optional trailing field is read only when the tuple is long enough to hold it.
		if (tuple.size() > field) {
			topicIDs = (Collection)tuple.get(field++);
		}
		if (tuple.size() > field) {
			extra = (Map)tuple.get(field++);
		}
		// After this step extra is never null: it is either the shared empty map or an
		// unmodifiable view.
		if (extra == null) this.extra = BrivarenServer.emptyMap;
		else this.extra = Collections.unmodifiableMap(this.extra);
		// mimeType and highlightMode sit behind one length check, as do the two split lists, so
		// each pair is expected to be present together.
		if (tuple.size() > field) {
			mimeType = (String)tuple.get(field++);
			highlightMode = (String)tuple.get(field++);
			if (tuple.size() > field) {
				List l = (List)tuple.get(field++);
				splitTitle =
					(String[])
					l.toArray(new String[l.size()]);
				l = (List)tuple.get(field++);
				splitDescription =
					(String[])
					l.toArray(new String[l.size()]);
			}
		}
	}

	/**
	 Returns the matching score for this search result, from 0.00 to 1.00.
	 
	 <p>
	 @return the search score
	 **/

	public float getScore() {
		return score;
	}

	/**
	 Return the value of a query-independent metric for rating the
	 quality of the document.  Link quality and log measures are
	 common examples.  The returned value is in the range 0.00 to 1.00.
	 
	 <p>
	 @return the search quality
	 **/

	public float getQuality() {
		return quality;
	}

	public URL getURL() throws MalformedURLException 
	{
		// The URL object is built on every call, so a malformed stored string surfaces only here.
		return BrivarenServer.newURL(url);
	}

	public String getURLString() {
		return url;
	}

	public int hashCode() {
		return url.hashCode();
	}

	public String getTitle() {
		// When only the split form was sent, the pieces are joined in order and cached, so {"Big
		// ", "Data"} gives "Big Data".
		if (title == null && splitTitle != null) {
			StringBuffer sb = new StringBuffer(1024);
			for (int i = 0; i < splitTitle.length; i++) {
				sb.append(splitTitle[i]);
			}
			title = sb.toString();
		}
		return title;
	}

	public String getDescription() {
		if (description == null && splitDescription != null) {
			StringBuffer sb = new StringBuffer(1024);
			for (int i = 0; i < splitDescription.length; i++) {
				sb.append(splitDescription[i]);
			}
			description = sb.toString();
		}
		return description;
	}

        public String[] getTitleForHighlight() {
		// Without split pieces the whole title becomes a one-element array, and with neither an
		// empty array is cached; the cached array itself is returned.
		if (splitTitle == null && title != null) {
			splitTitle = new String[1];
			splitTitle[0] = title;
		}
		if (splitTitle == null) splitTitle = new String[0];
		return splitTitle;
	}

        public String[] getDescriptionForHighlight() {
		if (splitDescription == null && description != null) {
			splitDescription = new String[1];
			splitDescription[0] = description;
		}
		if (splitDescription == null) splitDescription = new String[0];
		return splitDescription;
	}

        public String getMimeType()
	{
	    return mimeType;
	}

        public boolean isDocumentHighlightable()
	{
	    // Any non-empty highlightMode counts; its value is not otherwise interpreted here.
	    return highlightMode != null && ! highlightMode.equals("");
	}


	public String getPublisher() {
		return publisher;
	}

	public String getFsKeywords() {
		return fsKeywords;
	}

	public int getSize() {
		return size;
	}

	public Date getDate() {
		// A zero timestamp means no date and yields null rather than the epoch.
		if( date == 0 )
			return null;
		return new Date( date );
	}
	public long getDateLong() {
		return date;
	}

	public Date getIndexed() {
		if( indexed == 0 )
			return null;
		return new Date( indexed );
	}

	public long getIndexedLong(){
		return indexed;
	}

	public short getRemoteLinkCount() {
		return remoteLinkCount;
	}

	public short getFlags() {
		return flags;
	}

	/**
	 * Resolved topics cached by getTopics; transient, so it is not serialized with the object.
	 */
	private transient Collection topics = null;

	public Collection getTopics() throws IOException
	{
		if (topics != null) return topics;

		if (topicIDs == null) {
		    topics = new ArrayList(0);
		    return topics;
		}

		Collection topics = new ArrayList(topicIDs.size());
		for (Iterator i = topicIDs.iterator(); i.hasNext(); ) {
			// ID "0" is skipped and IDs the server cannot resolve are dropped, so the result can
			// be shorter than topicIDs.
			String id = i.next().toString();
			if ("0".equals(id)) continue;
			SearchTopic searchTopic = server.getSearchTopic(id);
			if (searchTopic != null) {
				topics.add(searchTopic);
			}
		}

		// cached and never modified after
		this.topics = topics;
		return topics;
	}

	public Map getTermTFs() {
		return termTFs;
	}

	public Map getExtra() {
		return extra;
	}

	public SearchServer getSearchServer() {
		return server;
	}

	public SearchCollection getSearchCollection() throws IOException
	{
		return server.getSearchCollection(collection);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append(getClass().getName());
		sb.append("[");
		sb.append("score=");
		sb.append(score);
		sb.append(" quality=");
		sb.append(quality);
		sb.append(" url=");
		Util.appendRepr(sb,url);
		sb.append(" title=");
		Util.appendRepr(sb,title);
		sb.append(" description=");
		Util.appendRepr(sb,description);
		sb.append(" publisher=");
		Util.appendRepr(sb,publisher);
		sb.append(" fsKeywords=");
		Util.appendRepr(sb,fsKeywords);
		sb.append(" size=");
		sb.append(size);
		sb.append(" date=");
		Util.appendRepr(sb,getDate());
		sb.append(" indexed=");
		Util.appendRepr(sb,getIndexed());
		sb.append(" remoteLinkCount=");
		sb.append(remoteLinkCount);
		sb.append(" flags=0x");
		sb.append(Util.hex(flags));
		sb.append(" topics=");
		// Raw topic IDs are printed so that toString makes no server lookups.
		sb.append(topicIDs);
		sb.append(" searchServer=");
		sb.append(server);
		sb.append(" searchCollection=");
		sb.append(collection);
		sb.append(" termTFs={");
		// termTFs keys are cast to String and values to Integer; entries of other types throw
		// ClassCastException.
		Iterator i = termTFs.keySet().iterator();
		for (boolean first = true; i.hasNext(); first = false) {
			String term = (String)i.next();
			Integer tf = (Integer)termTFs.get(term);
			if (!first) sb.append(", ");
			sb.append(term);
			sb.append('=');
			sb.append(tf);
		}
		sb.append("}");
		sb.append(" mimeType=");
		sb.append(mimeType);
		sb.append(" splitTitle=");
		// Arrays append in their default Object form, not their contents.
		sb.append(splitTitle);
		sb.append(" splitDescription=");
		sb.append(splitDescription);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * The constructor replaces each DESCRIPTION_HEAVY_SPARKLE in a whole description with this
	 * character; split description pieces are left unchanged.
	 */
	public static final char DESCRIPTION_SEPARATOR = 0x2026;
	private static final char DESCRIPTION_HEAVY_SPARKLE = 0x2748;

}
