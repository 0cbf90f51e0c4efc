package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.QueryUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpellServer
{
	private final transient BrivarenServer server;
	private final transient String collectionString;

	private static final String DEFAULT_COLLECTIONS="";
	private static final String NO_COLLECTIONS="&col=None";

	/**
	 * The constructor only makes sense for servers which have a SpellServer.
	 * (Version 5.0 and later.)
	 * @param server the BrivarenServer used for this SpellServer
	 */
	public SpellServer(BrivarenServer server)
	{
		// The delegate constructor runs first because a Java constructor call must be the first
		// statement. The version check can only reject the object after it is built.
		this(server, false);
		try
		{
			if (server.versionAtLeast(5,0))
				return;
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(
				"Cannot read the version of the remote BrivarenServer", e);
		}
		// This is reached for servers older than 5.0.
		throw new IllegalArgumentException(
			"Remote BrivarenServer does not support spelling");
	}

	private void urlEncode(StringBuffer sb, String s)
	{
		try
		{
			server.urlEncode(sb, s);
		}
		catch (UnsupportedEncodingException e)
		{
			sb.append(s);
		}
	}

	private String makeCollectionString(Collection cols)
	{
		// A null or empty collection gives the explicit "&col=None" rather than the empty default
		// string. The empty default adds no col parameter at all.
		if (cols==null || cols.isEmpty()) return NO_COLLECTIONS;
		StringBuffer sb = new StringBuffer(256);
		// Each element adds its own col parameter, so ["a","b"] gives "&col=a&col=b". Any element
		// that is neither a String nor an BrivarenCollection throws.
		for (Iterator it=cols.iterator(); it.hasNext(); /**/)
		{
			Object o = it.next();
			if (o instanceof String)
			{
				sb.append("&col=");
				urlEncode(sb, (String)o);
			}
			else if (o instanceof BrivarenCollection)
			{
				sb.append("&col=");
				urlEncode(sb, ((BrivarenCollection)o).getID());
			}
			else
				throw new IllegalArgumentException(
					"BrivarenCollection ID expected");
		}
		return sb.toString();
	}

	/**
	 * Package-scope constructor for a SpellServer using the default
	 * collections.
	 * @param server for this SpellServer
	 */
	SpellServer(BrivarenServer server, boolean packageScope)
	{
		if (server == null)
			throw new IllegalArgumentException("server must not be null");
		this.server = server;
		collectionString=DEFAULT_COLLECTIONS;
	}

	/**
	 * Package-scope constructor for SpellServer.
	 * @param server for this SpellServer.
	 * @param cols Collections on the BrivarenServer used for spelling 
	 *   suggestions.
	 */
	SpellServer(BrivarenServer server, Collection cols)
	{
		if (server == null)
			throw new IllegalArgumentException("server must not be null");
		this.server = server;
		collectionString=makeCollectionString(cols);
	
	}

	SpellServer(BrivarenServer server, BrivarenCollection col)
	{
		if (server == null)
			throw new IllegalArgumentException("server must not be null");
		this.server = server;
		// A null collection maps to "&col=None", not to the server's default collections.
		if (col!=null)
			collectionString=makeCollectionString(
				Arrays.asList(new String[]{col.getID()}));
		else
			collectionString=NO_COLLECTIONS;
	}

	public List getSuggestions(String query, String collections, Locale locale, 
		int maxSuggestions)
	throws IOException
	{
		StringBuffer path = new StringBuffer(256);
		path.append("/api/spell.spy?charset=utf-8");
		path.append("&qt=");
		server.urlEncode(path, query);
		if (collections!=null && collections.length()>0)
		{
			path.append("&col=");
			server.urlEncode(path, collections);
		}
		path.append("&la=");
		path.append(server.locale_la(locale));
		// The ns parameter is sent only for values above 1. Values of 1 or less leave the count to
		// the server.
		if (maxSuggestions>1)
		{
			path.append("&ns=");
			path.append(""+maxSuggestions);
		}
		try
		{
			return (PythonList)server.GET(path.toString());
		}
		catch (EOFException e)
		{
			// empty response: a single empty suggestion
			PythonList list = new PythonList(1);
			list.add("");
			return list;
		}
	}

	/**
	 * Get a spelling correction for a given query string, with an empty string
	 * meaning no correction was given. hits is a pass-through parameter
	 * which is passed to Brivaren.
	 * @param query to be fixed
	 * @param hits argument giving context for the query
	 * @return corrected query (or empty string)
	 */
	public String getSuggestion(String query, Locale locale, Map hits)
	throws IOException
	{
		if (query==null)
			throw new IllegalArgumentException("null query string");
		// An empty query returns "" without contacting the server.
		if ("".equals(query))
			return "";
		StringBuffer path = new StringBuffer(256);
		path.append("/api/spell.spy?charset=utf-8");
		path.append("&qt=");
		server.urlEncode(path, query);
		path.append(collectionString);
		path.append("&la=");
		if (locale!=null)
			server.urlEncode(path, server.locale_la(locale));
		else
			path.append("xx");
		path.append("&ns=1");
		if (hits!=null)
		{
			path.append("&hits=");
			// The hits map is written in Python dictionary syntax and then URL-encoded as a single
			// parameter value.
			PythonDictionary pdict = new PythonDictionary(hits);
			StringBuffer sb = new StringBuffer(256);
			pdict.encode(sb);
			urlEncode(path, sb.toString());
		}
		try
		{
			PythonList list = (PythonList)server.GET(path.toString());
			if (list.size()>0)
				return (String)list.get(0);
			return "";
		}
		catch (EOFException e)
		{
			// empty response: no suggestion
			return "";
		}
	}

	public String getSuggestion(String query, Locale locale)
	throws IOException
	{
		return getSuggestion(query, locale, null);
	}

	/**
	 * Get a spelling correction for a query. The query is unparsed and
	 * corrected. Empty string means no correction was given.
	 * @param q query to be corrected
	 * @param hits argument giving context for the query
	 * @return corrected query (or empty string)
	 */
	public String getSuggestion(Query q, Map hits)
	throws IOException, QueryNotSupportedException
	{
		if (q==null)
			throw new IllegalArgumentException("null query");
		return getSuggestion(QueryUtil.unparse(q), q.getLocale(), hits);
	}

	public String getSuggestion(Query q)
	throws IOException, QueryNotSupportedException
	{
		return getSuggestion(q, null);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(256);
		sb.append(getClass().getName());
		sb.append("(");
		sb.append(server.toString());
		sb.append(",\"");
		sb.append(collectionString);
		sb.append("\")");
		return sb.toString();
	}

	private static boolean SliceEquals(String[] original, int origStart, 
		int origEnd, String[] correction, int corrStart, int corrEnd)
	{ // case-insensitive comparison of two slices; negative indices count
		// from the end, out-of-range indices are clamped
		if (origStart<0) origStart+=original.length;
		if (corrStart<0) corrStart+=correction.length;
		if (origEnd<0) origEnd+=original.length;
		if (corrEnd<0) corrEnd+=correction.length;
		if (origEnd>=original.length) origEnd=original.length;
		if (corrEnd>=correction.length) corrEnd=correction.length;
		if (origStart>=original.length) origStart=original.length;
		if (corrStart>=correction.length) corrStart=correction.length;
		if (origEnd<origStart) origEnd=origStart;
		if (corrEnd<corrStart) corrEnd=corrStart;
		// Slices of different lengths never match.
		if (origEnd-origStart!=corrEnd-corrStart) return false;
		while (origStart<origEnd) 
			if (original[origStart++].equalsIgnoreCase(correction[corrStart++]) 
				==false) {
					return false;
				}
		return true;
	}

	private static boolean debug=false;
	
	private static void DEBUG(String msg)
	{
		if (debug)
			System.out.println(msg);
	}

	// Maximum distance to look ahead when trying to resync
	public static final int LOOKAHEAD=18;
	// Number of words which must match to resync
	public static final int RESYNC=2;

	/**
	 * Splits a spelling suggestion into segments by comparing it with the
	 * original query. Segments alternate between text that is unchanged from
	 * the original query and text that was changed; joined together they
	 * give the suggested query.
	 * @param originalQuery query
	 * @param suggQuery suggested spelling of query
	 * @return an array of strings which are equivalent to the suggQuery string.
	 */
  public static String[] splitForHighlight(String originalQuery, String suggQuery) 
  {
      return splitForHighlight(originalQuery, suggQuery, LOOKAHEAD, RESYNC);
  }
    
	public static String[] splitForHighlight(Query originalQuery, String suggQuery)
	{
		try
		{
			return splitForHighlight(QueryUtil.unparse(originalQuery), suggQuery);
		}
		catch (QueryNotSupportedException e)
		{
			// If the query cannot be unparsed, the whole suggestion is returned as a single
			// segment in the unchanged position.
			return new String[] {suggQuery};
		}
	}
    
	public static String[] splitForHighlight(String originalQuery, String suggQuery, 
			int lookahead, int resync) 
	{
		String original[] = Util.tokenizeQuery(originalQuery);
		String correction[] = Util.tokenizeQuery(suggQuery);
		List correctionList = Arrays.asList(correction);
		int oix=0, cix=0;
		List result = new ArrayList(correction.length);
		boolean resynced;
		while (cix < correction.length || oix < original.length) 
		{
			if (debug)
				DEBUG("START: " + oix + " " + original[oix] + " " + cix + 
					" " + correction[cix]);
			int end=0;
			// This counts how many tokens match case-insensitively, starting at the current
			// positions in both arrays.
			while(end < (correction.length-cix)+1) 
			{
				if ((oix+end < original.length) && (cix+end < correction.length)) 
				{
					if (original[oix+end].equalsIgnoreCase(correction[cix+end]))
						++end;
					else
						break;
				} 
				else 
					break;
			}
			// The unchanged segment is added even when it is empty (end=0). This keeps even result
			// positions unchanged and odd positions changed.
			List l = correctionList.subList(cix,cix+end);
			result.add(Util.join(l, ""));	
			DEBUG("Equal segment: " + Util.join(l, ""));
			oix+=end;
			cix+=end;
			if ((cix >= correction.length) && (oix >= original.length))
				break;
			resynced = false;
			// Offsets are tried in order of total skip i=j+k, where j counts original tokens and k
			// counts suggested tokens. The smallest total wins. For i=1, one inserted token
			// (j=0,k=1) is tried before one deleted token (j=1,k=0). A resync needs `resync`
			// consecutive matching tokens.
			for (int i = 1; (i < lookahead+1) && !resynced; i++)
				for (int j = 0; (j < (i+1)) && !resynced; j++) 
				{
					int k = i - j;
					if (SliceEquals(original, oix+j, oix+j+resync, correction,
							cix+k, cix+k+resync)) 
					{
						resynced=true;
						// Only the skipped suggested tokens form the changed segment. Skipped
						// original tokens do not appear in the output.
						l=correctionList.subList(cix, cix+k);
						result.add(Util.join(l, ""));
						DEBUG("Diff segment: " + Util.join(l,""));
						oix+=j;
						cix+=k;
					}
				}					
			// If no resync is found within the lookahead, the whole rest of the suggestion becomes
			// one final changed segment.
			if (!resynced)
			{
				l=correctionList.subList(cix, correction.length);
				if (!l.isEmpty())
				{
					result.add(Util.join(l, ""));
					DEBUG("ending segment: " + Util.join(l,""));
				}
				oix=original.length;
				cix=correction.length;
			}
		}
		return (String[])result.toArray(new String[result.size()]);
	}
}
