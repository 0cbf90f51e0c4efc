package com.brivaren.xpa.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Contains methods for administering a {@link SpiderCollection}.
 */
public final class SpiderAdmin extends IndexerAdmin {

    /**
     * Creates an instance of the SpiderAdmin object.
     *
     * @param col the Spider collection
     * @param server the Brivaren server controlling the collection
     * @param admin the ServerAdmin instance associated with the server
     */
    SpiderAdmin(SpiderCollection col, BrivarenServer server,
            ServerAdmin admin) {

        super(col, server, admin);
    }
    
    /**
     * Joins the string forms of the elements with s placed only between them. For example, [a, b,
     * c] with "\n" gives "a\nb\nc". An empty collection gives "", and a null element appends
     * "null", because StringBuffer.append(Object) uses String.valueOf.
     */
    private String join(Collection c, String s) {
        StringBuffer sb = new StringBuffer(512);
        for (Iterator it = c.iterator(); it.hasNext(); ) {
            if (sb.length() > 0) {
                sb.append(s);
            }
            sb.append(it.next());
        }
        return sb.toString();
    }

	/**
	 * Tells the collection to revisit and/or reindex its URLs.
	 *
	 * @param revisit true if URLs are to be revisited
	 * @param reindex true if URLs are to be reindexed
	 * @throws IOException if an error occurred
	 */
     public void revisit(boolean revisit, boolean reindex)
              throws IOException {
	    
	    // The two booleans map to a mode string: both true gives "vi", revisit only gives "v",
	    // reindex only gives "i". Neither yields null, and then no request is made.
	    String mode = 
	        revisit ?
		  (reindex ? "vi" : "v")
		  : 
	        (reindex ? "i"  : null);
		// if neither revisit nor reindex, do nothing
		if (mode == null) return;
	    
		// The col.ok value always starts the body, and each later parameter is joined to it with
		// '&'.
		admin.POST("/admin/revisitgo.html", col.ok + "&mode=" + mode);
	}
    
    /**
     * Returns the root URLs of a {@link SpiderCollection} as a list of
     * {@link java.net.URL} objects.
     *
     * @return the collection's root URLs
     * @throws IOException if an error occurred
     */
    public Collection getRootURLs() throws IOException {
        // The server yields a list of strings. Each one is turned into a URL by server.newURL, in
        // the same order, and the result list is presized to match.
        List list = (List)admin.getValue(col, "root_urls");
        List roots = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            roots.add(server.newURL((String)list.get(i)));
        }
        return roots;
    }

    /**
     * Sets the root URLs of a {@link SpiderCollection}.
     *
     * @param roots the root {@link java.net.URL} objects
     * @throws IOException if an error occurred
     */
    public void setRootURLs(Collection roots) throws IOException {
    	StringBuffer sb = new StringBuffer(512);
    	// The body starts with col.ok, then the single "urls" parameter.
    	sb.append(col.ok);
    	sb.append("&urls=");
        // The whole newline-separated list is encoded as one value, newlines included, so the
        // roots reach the server one per line. Each root is written using its toString form.
        server.urlEncode(sb, join(roots, "\n"));
        admin.POST("/admin/editspiderrootgo.html", sb.toString());
    }

   /**
    * Returns a list of URL filter entries.
    *
    * @return a list of {@link SpiderURLFilterEntry} objects
    * @throws IOException if an error occurred
    */
    public List getURLFilterEntryList() throws IOException {
        PythonList alist = (PythonList)admin.getValue(col, "url_filter_alist");
        List entries = new ArrayList(alist.size());
        for (int i = 0; i < alist.size(); i++) {
            // Item 1 of the outer tuple is the numeric action.
            PythonTuple tuple = (PythonTuple)alist.get(i);
            String pattern;
            int syntax;
            // An alist element is a (pattern, action) tuple. Its first item is either a bare
            // string, meaning syntax 0, or a nested (syntax, pattern) tuple. For example, ("a", 1)
            // gives pattern "a", syntax 0, action 1, and ((2, "b"), 0) gives pattern "b", syntax
            // 2, action 0.
            Object o = tuple.get(0);
            if (o instanceof String) {
                pattern = (String)o;
                syntax = 0;
            } else {
                PythonTuple t = (PythonTuple)o;
                // In the nested form, item 0 is the numeric syntax and item 1 is the pattern
                // string.
                syntax = ((Number)t.get(0)).intValue();
                pattern = (String)t.get(1);
            }
            int action = ((Number)tuple.get(1)).intValue();
            entries.add(new SpiderURLFilterEntry(pattern, syntax, action));
        }
        return entries;
    }

    /**
     * Returns a list of allowed HTTP sites.
     *
     * @return a list of allowed HTTP sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getAllowedHTTPSites() throws IOException {
        // The server value is returned through a cast to Collection; its elements are URL prefix
        // strings.
        return (Collection)admin.getValue(col, "allowed_sites");
    }
    
    /**
     * Returns a list of disallowed HTTP sites.
     *
     * @return a list of disallowed HTTP sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getDisallowedHTTPSites() throws IOException {
        return (Collection)admin.getValue(col, "disallowed_sites");
    }

    /**
     * Returns a list of allowed FTP sites.
     *
     * @return a list of allowed FTP sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getAllowedFTPSites() throws IOException {
        return (Collection)admin.getValue(col, "allowed_ftp_sites");
    }
    
    /**
     * Returns a list of disallowed FTP sites.
     *
     * @return a list of disallowed FTP sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getDisallowedFTPSites() throws IOException {
        return (Collection)admin.getValue(col, "disallowed_ftp_sites");
    }

    /**
     * Returns a list of allowed HTTPS sites.
     *
     * @return a list of allowed HTTPS sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getAllowedHTTPSSites() throws IOException {
        return (Collection)admin.getValue(col, "allowed_https_sites");
    }
    
    /**
     * Returns a list of disallowed HTTPS sites.
     *
     * @return a list of disallowed HTTPS sites.  Each element of the list is a
     * URL prefix string.
     * @throws IOException if an error occurred
     */
    public Collection getDisallowedHTTPSSites() throws IOException {
        return (Collection)admin.getValue(col, "disallowed_https_sites");
    }

    /**
     * Returns a list of allowed languages.
     *
     * @return the allowed languages (as a list of strings)
     * @throws IOException if an error occurred
     */
    public Collection getAllowedLanguages() throws IOException {
        return (Collection)admin.getValue(col, "allowable_languages");
    }

    /**
     * Returns the maximum number of fetcher threads of a
     * {@link SpiderCollection}.
     *
     * @return the maximum number of fetcher threads
     * @throws IOException if an error occurred
     */
    public int getMaxThreads() throws IOException {
        // The value is cast to Number rather than to Integer, so any numeric type the server
        // returns is narrowed to int.
        return ((Number)admin.getValue(col, "maxthreads")).intValue();
    }
    
    /**
     * Sets the maximum number of fetcher threads of a
     * {@link SpiderCollection}.
     *
     * @param maxThreads the maximum number of fetcher threads
     * @throws IOException if an error occurred
     */
    public void setMaxThreads(int maxThreads) throws IOException {
        // The value is clamped to the range 0 to 100 before it is stored. For example, -5 stores 0
        // and 250 stores 100.
        maxThreads = Math.min(Math.max(maxThreads, 0), 100);
        admin.setValue(col, "maxthreads", new Integer(maxThreads));
    }

    /**
     * Returns the maximum directory depth of a {@link SpiderCollection}.
     *
     * @return the maximum directory depth
     * @throws IOException if an error occurred
     */
    public int getMaxDirectoryDepth() throws IOException {
        return ((Number)admin.getValue(col, "maxdirdepth")).intValue();
    }

    /**
     * Returns the maximum hops from root.
     *
     * @return the maximum hops from root
     * @throws IOException if an error occurred
     */
    public int getMaxHopsFromRoot() throws IOException {
        return ((Number)admin.getValue(col, "maxhops")).intValue();
    }

    /**
     * Returns whether disallowed URLs should be logged.
     *
     * @return true if disallowed URLs should be logged.
     * @throws IOException if an error occurred
     */
    public boolean getLogDisallowedURLs() throws IOException {
        // Flags are stored as integers, and any nonzero value reads as true. The matching setters
        // always store 1 or 0.
        return ((Number)admin.getValue(col, "log_disallowed_urls")).
                intValue() != 0;
    }
    
    /**
     * Sets whether disallowed URLs should be logged.
     *
     * @param value true if disallowed URLs should be logged.
     * @throws IOException if an error occurred
     */
    public void setLogDisallowedURLs(boolean value) throws IOException {
        admin.setValue(col, "log_disallowed_urls",
                new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether CGI scripts are disallowed.
     *
     * @return true if CGI scripts are disallowed
     * @throws IOException if an error occurred
     */
    public boolean getDisallowCGIScripts() throws IOException {
        return ((Number)admin.getValue(col, "disallow_cgiscripts")).
                intValue() != 0;
    }

    /**
     * Sets whether CGI scripts are disallowed.
     *
     * @param value true if CGI scripts are disallowed
     * @throws IOException if an error occurred
     */
    public void setDisallowCGIScripts(boolean value) throws IOException {
        admin.setValue(col, "disallow_cgiscripts", new Integer(value ? 1 : 0));
    }

    /**
     * Returns whether query strings are disallowed.
     *
     * @return true if query strings are disallowed
     * @throws IOException if an error occurred
     */
    public boolean getDisallowQueryStrings() throws IOException {
        return ((Number)admin.getValue(col, "disallow_querystrings")).
                intValue() != 0;
    }

    /**
     * Sets whether query strings are disallowed.
     *
     * @param value true if query strings are disallowed
     * @throws IOException if an error occurred
     */
    public void setDisallowQueryStrings(boolean value) throws IOException {
        admin.setValue(col, "disallow_querystrings",
                new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether FrontPage messages are ignored.
     *
     * @return true if FrontPage messages are ignored
     * @throws IOException if an error occurred
     */
    public boolean getDisallowFrontPage() throws IOException {
        return ((Number)admin.getValue(col, "disallow_frontpage")).
                intValue() != 0;
    }

    /**
     * Sets whether FrontPage messages are ignored.
     *
     * @param value true if FrontPage messages are ignored
     * @throws IOException if an error occurred
     */
    public void setDisallowFrontPage(boolean value) throws IOException {
        admin.setValue(col, "disallow_frontpage", new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether Domino links are filtered.
     *
     * @return true if Domino links are filtered
     * @throws IOException if an error occurred
     */
    public boolean getFilterDomino() throws IOException {
        return ((Number)admin.getValue(col, "filter_domino")).intValue() != 0;
    }
    
    /**
     * Sets whether Domino links are filtered.
     *
     * @param value true if Domino links are filtered
     * @throws IOException if an error occurred
     */
    public void setFilterDomino(boolean value) throws IOException {
        admin.setValue(col, "filter_domino", new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether directory text is disallowed.
     *
     * @return true if directory text is disallowed
     * @throws IOException if an error occurred
     */
    public boolean getDisallowDirectoryText() throws IOException {
        return ((Number)admin.getValue(col, "disallow_directory_text")).
                intValue() != 0;
    }
    
    /**
     * Sets whether directory text is disallowed.
     *
     * @param value true if directory text is disallowed
     * @throws IOException if an error occurred
     */
    public void setDisallowDirectoryText(boolean value) throws IOException {
        admin.setValue(col, "disallow_directory_text",
                new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether directory links are disallowed.
     *
     * @return true if directory links are disallowed
     * @throws IOException if an error occurred
     */
    public boolean getDisallowDirectoryLinks() throws IOException {
        return ((Number)admin.getValue(col, "disallow_directory_links")).
                intValue() != 0;
    }
    
    /**
     * Sets whether directory links are disallowed.
     *
     * @param value true if directory links are disallowed
     * @throws IOException if an error occurred
     */
    public void setDisallowDirectoryLinks(boolean value) throws IOException {
        admin.setValue(col, "disallow_directory_links",
                new Integer(value ? 1 : 0));
    }
    
    /**
     * Returns whether parent links are disallowed.
     *
     * @return true if parent links are disallowed
     * @throws IOException if an error occurred
     */
    public boolean getDisallowParentLinks() throws IOException {
        return ((Number)admin.getValue(col, "disallow_parent_links")).
                intValue() != 0;
    }
    
    /**
     * Sets whether parent links are disallowed.
     *
     * @param value true if parent links are disallowed
     * @throws IOException if an error occurred
     */
    public void setDisallowParentLinks(boolean value) throws IOException {
        admin.setValue(col, "disallow_parent_links", new Integer(value ? 1 : 0));
    }
    
    /**
     * Sets a {@link SpiderCollection}'s URL filter.
     *
     * @param urlFilterEntryList list of {@link SpiderURLFilterEntry} objects
     * @param allowedHTTPSites specifies HTTP access
     * @param disallowedHTTPSites specifies HTTP access
     * @param allowedFTPSites specifies FTP access
     * @param disallowedFTPSites specifies FTP access
     * @param allowedHTTPSSites specifies HTTPS access
     * @param disallowedHTTPSSites specifies HTTPS access
     * @param allowedLanguages a list of allowed languages
     * @param maxDirectoryDepth maximum directory depth to follow
     * @param maxHopsFromRoot maximum hops from root to follow
     * @param logDisallowedURLs true if disallowed URLs should be logged
     * @throws IOException if an erorr occurred
     */
    public void setURLFilter(List urlFilterEntryList,
            Collection allowedHTTPSites, Collection disallowedHTTPSites,
            Collection allowedFTPSites, Collection disallowedFTPSites,
            Collection allowedHTTPSSites, Collection disallowedHTTPSSites,
            Collection allowedLanguages, int maxDirectoryDepth,
            int maxHopsFromRoot, boolean logDisallowedURLs) throws IOException {
    	StringBuffer sb = new StringBuffer(1024);
    	// Every parameter of this form goes into one body, and the whole filter is sent in a
    	// single POST.
    	sb.append(col.ok);
        // Filter entries become indexed triples numbered from 0 in list order. For example, two
        // entries give urls0, syn0, val0, urls1, syn1, val1. An empty list sends no triples. Every
        // element must be a SpiderURLFilterEntry, or the cast fails before any request is sent.
        for (int i = 0; i < urlFilterEntryList.size(); i++) {
            SpiderURLFilterEntry e =
                    (SpiderURLFilterEntry)urlFilterEntryList.get(i);
	    	sb.append("&urls");
	    	sb.append(i);
	    	sb.append('=');
        	// Only the pattern is URL-encoded here; syntax and action are ints, so their decimal
        	// text needs no encoding.
        	server.urlEncode(sb, e.getPattern());
	    	sb.append("&syn");
	    	sb.append(i);
	    	sb.append('=');
	    	sb.append(e.getSyntax());
	    	sb.append("&val");
	    	sb.append(i);
	    	sb.append('=');
	    	sb.append(e.getAction());
        }
    	sb.append("&allowedsites=");    	
        // Each site list is sent as a single encoded value with one prefix per line. An empty
        // collection still sends its key with an empty value.
        server.urlEncode(sb, join(allowedHTTPSites, "\n"));
    	sb.append("&disallowedsites=");
        server.urlEncode(sb, join(disallowedHTTPSites, "\n"));
    	sb.append("&allowedftpsites=");
        server.urlEncode(sb, join(allowedFTPSites, "\n"));
    	sb.append("&disallowedftpsites=");
        server.urlEncode(sb, join(disallowedFTPSites, "\n"));
    	sb.append("&allowedhttpssites=");
        server.urlEncode(sb, join(allowedHTTPSSites, "\n"));
    	sb.append("&disallowedhttpssites=");
        server.urlEncode(sb, join(disallowedHTTPSSites, "\n"));
    	// Languages are joined with '+' and appended without URL encoding, so each language string
    	// must already be safe in a form body. In form encoding a '+' decodes as a space. An empty
    	// collection sends "al=" with no value.
    	sb.append("&al=");
    	boolean plus = false;
        for (Iterator it = allowedLanguages.iterator(); it.hasNext(); ) {
            if (plus) {
    	    	sb.append('+');
    	    }
    	    sb.append(it.next());
    	    plus = true;
    	}
    	sb.append("&maxdirdepth=");
    	sb.append(maxDirectoryDepth);
    	sb.append("&maxhops=");
    	sb.append(maxHopsFromRoot);
	    // Logging is sent as a presence-only key. False is expressed by omitting "ldu", not by
	    // sending 0.
	    if (logDisallowedURLs) {    
	    	sb.append("&ldu=1");
	    }	

        // keep the current values of the flags that this form also submits
        PythonList keys = new PythonList();
        keys.add("disallow_querystrings");
        keys.add("disallow_cgiscripts");
        keys.add("filter_domino");
        keys.add("disallow_directory_text");
        keys.add("disallow_directory_links");
        keys.add("disallow_parent_links");
        // The server form resubmits these six flags along with the filter, so their current values
        // are read first and echoed back, and this call leaves them as they were. All six are
        // fetched in one round trip; if that read fails, nothing is posted.
        PythonDictionary dict = admin.getValues(col, keys);
	    // Each flag goes out as a bare key with no value, and only when its stored value is
	    // nonzero. A cleared flag is expressed by leaving its key out, so none of these branches
	    // appends anything for zero.
	    if (((Number)dict.get("disallow_querystrings")).intValue() != 0) {    
	    	sb.append("&noqs");
	    }	
	    if (((Number)dict.get("disallow_cgiscripts")).intValue() != 0) {    
	    	sb.append("&nocgi");
	    }	
	    if (((Number)dict.get("filter_domino")).intValue() != 0) {    
	    	sb.append("&filterdomino");
	    }	
	    if (((Number)dict.get("disallow_directory_text")).intValue() != 0) {    
	    	sb.append("&disallowdirectorytext");
	    }	
	    if (((Number)dict.get("disallow_directory_links")).intValue() != 0) {    
	    	sb.append("&disallowdirectorylinks");
	    }	
	    if (((Number)dict.get("disallow_parent_links")).intValue() != 0) {    
	    	sb.append("&disallowparentlinks");
	    }	
        admin.POST("/admin/editspiderfiltgo.html", sb.toString());
    }

    /**
     * Returns the default age of a document in seconds.
     *
     * @return the default age of a document
     * @throws IOException if an erorr occurred
     */
    public int getDefaultAgeOfDoc() throws IOException {
        return ((Number)admin.getValue(col, "default_ageofdoc")).intValue();
    }

    /**
     * Sets the default age of a document in seconds.
     *
     * @param defaultAgeOfDoc the default age of a document
     * @throws IOException if an erorr occurred
     */
    public void setDefaultAgeOfDoc(int defaultAgeOfDoc) throws IOException {
        // Unlike setMaxThreads, the value is stored unchanged, with no range check.
        admin.setValue(col, "default_ageofdoc", new Integer(defaultAgeOfDoc));
    }

    /**
     * Returns the maximum receive length of a document in bytes.
     *
     * @return the maximum receive length of a document
     * @throws IOException if an erorr occurred
     */
    public int getMaxRecvLen() throws IOException {
        return ((Number)admin.getValue(col, "maxrecvlen")).intValue();
    }

    /**
     * Sets the maximum receive length of a document in bytes.
     *
     * @param maxRecvLen the maximum receive length of a document
     * @throws IOException if an erorr occurred
     */
    public void setMaxRecvLen(int maxRecvLen) throws IOException {
        // The value is stored unchanged, with no range check.
        admin.setValue(col, "maxrecvlen", new Integer(maxRecvLen));
    }

    /**
     * Returns the "I/O select" timeout in milliseconds.
     *
     * @return the I/O select timeout
     * @throws IOException if an erorr occurred
     */
    public int getSelTime() throws IOException {
        // This reads the same "seltime" key as getHTTPTimeout, already converted to milliseconds.
        // The cast narrows that long to int.
        return (int)getHTTPTimeout();
    }

    /**
     * Sets the "I/O select" timeout in milliseconds.
     *
     * @param selTime the "I/O select" timeout in milliseconds.
     * @throws IOException if an erorr occurred
     */
    public void setSelTime(int selTime) throws IOException {
        // This writes the same "seltime" key as setHTTPTimeout, so the millisecond value is
        // truncated to whole seconds there.
        setHTTPTimeout(selTime);
    }

    /**
     * Returns the HTTP timeout in milliseconds.
     *
     * @return the HTTP timeout
     * @throws IOException if an erorr occurred
     */
    public long getHTTPTimeout() throws IOException {
        // The stored value is whole seconds. Multiplying by 1000L widens to long before the
        // product is formed, so large second counts cannot overflow int. For example, 30 gives
        // 30000.
        return ((Number)admin.getValue(col, "seltime")).intValue() * 1000L;
    }

    /**
     * Sets the HTTP timeout in milliseconds.
     *
     * @param selTime the HTTP timeout
     * @throws IOException if an erorr occurred
     */
    public void setHTTPTimeout(long selTime) throws IOException {
        // Integer division truncates to whole seconds, so the sub-second part is lost on a round
        // trip. For example, 1500 ms stores 1 and reads back as 1000, and 999 ms stores 0.
        admin.setValue(col, "seltime", new Integer((int)(selTime / 1000L)));
    }

    /**
     * Returns whether the keep alives are sent.
     *
     * @return true if keep alives are sent
     * @throws IOException if an erorr occurred
     */
    public boolean getKeepAlives() throws IOException {
        return ((Number)admin.getValue(col, "keep_alives")).intValue() != 0;
    }

    /**
     * Sets whether the keep alives are sent.
     *
     * @param keepAlives true if keep alives are sent
     * @throws IOException if an erorr occurred
     */
    public void setKeepAlives(boolean keepAlives) throws IOException {
        admin.setValue(col, "keep_alives", new Integer(keepAlives ? 1 : 0));
    }
    
    /**
     * Returns whether the site list is used.
     *
     * @return true if the site list is used
     * @throws IOException if an erorr occurred
     */
    public boolean getUseSitelist() throws IOException {
        return ((Number)admin.getValue(col, "use_sitelist")).intValue() != 0;
    }
    
    /**
     * Sets whether the site list is used.
     *
     * @param useSitelist true if the site list is used
     * @throws IOException if an erorr occurred
     */
    public void setUseSitelist(boolean useSitelist) throws IOException {
        admin.setValue(col, "use_sitelist", new Integer(useSitelist ? 1 : 0));
    }
    
    /**
     * Returns whether the primary name is used.
     *
     * @return true if the primary name is used
     * @throws IOException if an erorr occurred
     */
    public boolean getUsePrimaryName() throws IOException {
        return ((Number)admin.getValue(col, "use_primary_name")).intValue() != 0;
    }

    /**
     * Sets whether the primary name is used.
     *
     * @param usePrimaryName true if the primary name is used
     * @throws IOException if an erorr occurred
     */
    public void setUsePrimaryName(boolean usePrimaryName) throws IOException {
        admin.setValue(col, "use_primary_name", new Integer(usePrimaryName ? 1 : 0));
    }
    
    /**
     * Returns whether site discoveries are allowed.
     *
     * @return true if site discoveries are allowed
     * @throws IOException if an erorr occurred
     */
    public boolean getDiscoverSites() throws IOException {
        return ((Number)admin.getValue(col, "discover_sites")).intValue() != 0;
    }
    
    /**
     * Sets whether site discoveries are allowed.
     *
     * @param discoverSites true if site discoveries are allowed
     * @throws IOException if an erorr occurred
     */
    public void setDiscoverSites(boolean discoverSites) throws IOException {
        admin.setValue(col, "discover_sites", new Integer(discoverSites ? 1 : 0));
    }
    
    /**
     * Returns whether cookies are accepted.
     *
     * @return true if cookies are accepted
     * @throws IOException if an erorr occurred
     */
    public boolean getAcceptCookies() throws IOException {
        return ((Number)admin.getValue(col, "accept_cookies")).intValue() != 0;
    }
    
    /**
     * Sets whether cookies are accepted.
     *
     * @param acceptCookies true if cookies are accepted
     * @throws IOException if an erorr occurred
     */
    public void setAcceptCookies(boolean acceptCookies) throws IOException {
        admin.setValue(col, "accept_cookies", new Integer(acceptCookies ? 1 : 0));
    }
    
    /**
     * Returns whether session IDs are removed.
     *
     * @return true if session IDs are removed
     * @throws IOException if an erorr occurred
     */
    public boolean getRemoveSessionIDs() throws IOException {
        return ((Number)admin.getValue(col, "remove_sessionid")).intValue() != 0;
    }
    
    /**
     * Sets whether session IDs are removed.
     *
     * @param removeSessionIDs true if session IDs are removed
     * @throws IOException if an erorr occurred
     */
    public void setRemoveSessionIDs(boolean removeSessionIDs)
            throws IOException {
        admin.setValue(col, "remove_sessionid", new Integer(removeSessionIDs ? 1 : 0));
    }
    
    /**
     * Returns the minimum bucket window.
     *
     * @return the minimum bucket window
     * @throws IOException if an erorr occurred
     */
    public int getMinBucketSecs() throws IOException {
        return ((Number)admin.getValue(col, "minbucketsecs")).intValue();
    }

    /**
     * Returns the maximum bucket window.
     *
     * @return the maximum bucket window.
     * @throws IOException if an erorr occurred
     */
    public int getMaxBucketSecs() throws IOException {
        return ((Number)admin.getValue(col, "maxbucketsecs")).intValue();
    }

    /**
     * Returns the number of buckets to use.
     *
     * @return the number of buckets to use
     * @throws IOException if an erorr occurred
     */
    public int getNumBuckets() throws IOException {
        return ((Number)admin.getValue(col, "numbuckets")).intValue();
    }
    
    /**
     * Returns whether is case is ignored in URLs.
     *
     * @return true if is case is ignored in URLs
     * @throws IOException if an erorr occurred
     */
    public boolean getIgnoreCaseInURLs() throws IOException {
        return ((Number)admin.getValue(col, "ignore_case_in_urls")).intValue() != 0;
    }
    
    /**
     * Sets the spider collection's schema.
     *
     * @param directory the location of the spider files
     * @param language the default language
     * @param minBucketSecs the minimum bucket window in seconds
     * @param maxBucketSecs the maximum bucket window in seconds
     * @param numBuckets the number of buckets to use
     * @param ignoreCaseInURLs true if case is ignored in URLs
     * @throws IOException if an error occurred
     */
    public void setSpiderSchema(String directory, String language,
            int minBucketSecs, int maxBucketSecs, int numBuckets,
            boolean ignoreCaseInURLs)
            throws IOException {
        // Null directory or language is rejected before any request is built, so nothing is
        // posted.
        if (directory == null || language == null) {
            throw new IllegalArgumentException();
        }
        StringBuffer sb = new StringBuffer(128);
    	sb.append(col.ok);
    	sb.append("&dir=");
    	server.urlEncode(sb, directory);
    	sb.append("&language=");
    	// The language is appended without URL encoding, unlike the directory, so it must already
    	// be safe in a form body.
    	sb.append(language);
    	sb.append("&minbucketsecs=");
    	sb.append(minBucketSecs);
    	sb.append("&maxbucketsecs=");
    	sb.append(maxBucketSecs);
    	sb.append("&numbuckets=");
    	sb.append(numBuckets);
    	sb.append("&ignorecaseinurls=");
    	// Unlike the presence-only flags in setURLFilter, this flag is always sent with an
    	// explicit value of 1 or 0.
    	sb.append(ignoreCaseInURLs ? '1' : '0');
        admin.POST("/admin/spidercolprmgo.html", sb.toString());
    }

    /**
     * Returns the string representation of the object.
     * 
     * @return string representation of the object
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer(128);
    	sb.append("(SpiderAdmin)(");
    	sb.append(col);
    	sb.append(").admin(");
    	sb.append(admin);
    	sb.append(')');
        return sb.toString();
    }

}
