package com.brivaren.xpa.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The API to an Brivaren indexer. */
public class IndexerAdmin extends CollectionAdmin {
    IndexerAdmin(IndexerCollection col, BrivarenServer server, ServerAdmin admin) {
        super(col, server, admin);
    }

    /** Request a save from the server. */
    public void save() throws IOException {
        admin.POST("/admin/savego.html", col.ok);
    }

    /** Start a merge. */
    public void merge() throws IOException {
        admin.POST("/admin/mergego.html", col.ok);
    }

    /** Get the CPU time limit for parsing. */
    public int getParseCPULimit() throws IOException {
        return ((Number) admin.getValue(col, "parse_cpulimit")).intValue();
    }

    /** Set the CPU time limit for parsing. */
    public void setParseCPULimit(int parse_cpulimit)
            throws IOException {
        // Zero is accepted; only negative limits are rejected.
        if (parse_cpulimit < 0) throw new IllegalArgumentException("must be non-negative");
        admin.setValue(col, "parse_cpulimit", new Integer(parse_cpulimit));
    }

    /** Get the ratio used to allow an incremental merge. */
    public float getIncrementalMergeRatio() throws IOException {
        return ((Float) admin.getValue(col, "incremental_merge_ratio")).floatValue();
    }

    /** Set the ratio used to allow an incremental merge. */
    public void setIncrementalMergeRatio(float incremental_merge_ratio)
            throws IOException {
        // NaN passes this check because NaN < 0 is false. Zero is accepted.
        if (incremental_merge_ratio < 0) throw new IllegalArgumentException("must be non-negative");
        admin.setValue(col, "incremental_merge_ratio", new Float(incremental_merge_ratio));
    }

    /** Get the minimum partial index size to allow an incremental merge. */
    public int getIncrementalMergeMin() throws IOException {
        return ((Number) admin.getValue(col, "incremental_merge_min")).intValue();
    }

    /** Set the minimum partial index size to allow an incremental merge. */
    public void setIncrementalMergeMin(int min) throws IOException {
        admin.setValue(col, "incremental_merge_min", new Integer(min));
    }

    /** Get the weight for a title in a result when the query matched the title. */    
    public int getTitleWeight() throws IOException {
        return ((Number) admin.getValue(col, "title_weight")).intValue();
    }

    /** Set the weight for a title in a result when the query matched the title. */    
    public void setTitleWeight(int weight) throws IOException {
        admin.setValue(col, "title_weight", new Integer(weight));
    }

    /** Get the weight for a description in a result when the query matched the description. */    
    public int getDescriptionWeight() throws IOException {
        return ((Number) admin.getValue(col, "description_weight")).intValue();
    }

    /** Set the weight for a description in a result when the query matched the description. */    
    public void setDescriptionWeight(int weight) throws IOException {
        admin.setValue(col, "description_weight", new Integer(weight));
    }

    /** Get the weight for keywords in a result when the query matched the keywords. */    
    public int getKeywordsWeight() throws IOException {
        return ((Number) admin.getValue(col, "keyword_weight")).intValue();
    }

    /** Set the weight for keywords in a result when the query matched the keywords. */    
    public void setKeywordsWeight(int weight) throws IOException {
        admin.setValue(col, "keyword_weight", new Integer(weight));
    }

    /** Get the weight for alt text in a result when the query matched the alt text. */    
    public int getAltWeight() throws IOException {
        return ((Number) admin.getValue(col, "alt_weight")).intValue();
    }

    /** Set the weight for alt text in a result when the query matched the alt text. */    
    public void setAltWeight(int weight) throws IOException {
        admin.setValue(col, "alt_weight", new Integer(weight));
    }

    /** Get the atxt weight. */    
    public int getAtxtWeight() throws IOException {
        return ((Number) admin.getValue(col, "atxt_weight")).intValue();
    }

    /** Set the atxt weight. */    
    public void setAtxtWeight(int weight) throws IOException {
        admin.setValue(col, "atxt_weight", new Integer(weight));
    }

    /** Get the meta-tag names used to find the URL. */
    public Collection getUrlMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "url_meta_names");
    }

    /** Set the meta-tag names used to find the URL. */
    public void setUrlMetaNames(Collection names) throws IOException {

        // Any other Collection is copied into a PythonList before sending, while a PythonList is
        // sent as is. The other meta-name setters below do the same.
        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }

        admin.setValue(col, "url_meta_names", names);
    }

    /** Get the meta-tag names used to find the title. */
    public Collection getTitleMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "title_meta_names");
    }

    /** Set the meta-tag names used to find the title. */
    public void setTitleMetaNames(Collection names) throws IOException {

        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }

        admin.setValue(col, "title_meta_names", names);
    }

    /** Get the meta-tag names used to find the description. */
    public Collection getDescriptionMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "description_meta_names");
    }

    /** Set the meta-tag names used to find the description. */
    public void setDescriptionMetaNames(Collection names) throws IOException {

        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }

        admin.setValue(col, "description_meta_names", names);
    }

    /** Get the meta-tag names used to find the publisher. */
    public Collection getPublisherMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "publisher_meta_names");
    }

    /** Set the meta-tag names used to find the publisher. */
    public void setPublisherMetaNames(Collection names) throws IOException {

        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }

        admin.setValue(col, "publisher_meta_names", names);
    }

    /** Get the meta-tag names used to find keywords. */
    public Collection getKeywordsMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "keywords_meta_names");
    }

    /** Set the meta-tag names used to find keywords. */
    public void setKeywordsMetaNames(Collection names) throws IOException {

        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }
 
        admin.setValue(col, "keywords_meta_names", names);
    }

    /** Get the meta-tag names used to find the date. */
    public Collection getDateMetaNames() throws IOException {
        return (Collection) admin.getValue(col, "date_meta_names");
    }

    /** Set the meta-tag names used to find the date. */
    public void setDateMetaNames(Collection names) throws IOException {

        if (!(names instanceof PythonList)) {
            names = new PythonList(names);
        }

        admin.setValue(col, "date_meta_names", names);
    }
 
   /** Get the maximum raw frequency for a query term to match words from the body. */
    public int getBodyMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "body_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match words from the body. */    
    public void setBodyMaxRawFreq(int body_max_raw_freq) throws IOException {
        admin.setValue(col, "body_max_raw_freq", new Integer(body_max_raw_freq));
    }

   /** Get the maximum raw frequency for a query term to match words from the title. */
    public int getTitleMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "title_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match words from the title. */    
    public void setTitleMaxRawFreq(int title_max_raw_freq) throws IOException {
        admin.setValue(col, "title_max_raw_freq", new Integer(title_max_raw_freq));
    }

   /** Get the maximum raw frequency for a query term to match words from the description. */
    public int getDescriptionMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "description_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match words from the description. */
    public void setDescriptionMaxRawFreq(int description_max_raw_freq)
        throws IOException {
        admin.setValue(col, "description_max_raw_freq", new Integer(description_max_raw_freq));
    }

   /** Get the maximum raw frequency for a query term to match keywords. */
    public int getKeywordsMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "keyword_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match keywords. */
    public void setKeywordsMaxRawFreq(int keyword_max_raw_freq)
        throws IOException {
        admin.setValue(col, "keyword_max_raw_freq", new Integer(keyword_max_raw_freq));
    }

   /** Get the maximum raw frequency for a query term to match the alt text. */
    public int getAltMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "alt_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match the alt text. */ 
    public void setAltMaxRawFreq(int alt_max_raw_freq) throws IOException {
        admin.setValue(col, "alt_max_raw_freq", new Integer(alt_max_raw_freq));
    }

   /** Get the maximum raw frequency for a query term to match the atxt text. */
    public int getAtxtMaxRawFreq() throws IOException {
        return ((Number) admin.getValue(col, "atxt_max_raw_freq")).intValue();
    }

    /** Set the maximum raw frequency for a query term to match the atxt text. */  
    public void setAtxtMaxRawFreq(int atxt_max_raw_freq) throws IOException {
        admin.setValue(col, "atxt_max_raw_freq", new Integer(atxt_max_raw_freq));
    }

    /** Get the iii_maxdocs setting of the indexer. */
    public int getIIIMaxDocs() throws IOException {
        return ((Number) admin.getValue(col, "iii_maxdocs")).intValue();
    }

    /** Set the iii_maxdocs setting of the indexer. */
    public void setIIIMaxDocs(int iii_maxdocs) throws IOException {
        admin.setValue(col, "iii_maxdocs", new Integer(iii_maxdocs));
    }

    /** Get the encoding of the collection. */
    public String getEncoding() throws IOException {
        return (String) admin.getValue(col, "charset");
    }

    /** Set the encoding of the collection. */
    public void setEncoding(String encoding) throws IOException {
        admin.setValue(col, "charset", encoding);
    }

    /** Get the configured size of a title record for the collection. */
    public int getTitleRecordSize() throws IOException {
        return ((Number) admin.getValue(col, "title_size")).intValue();
    }
    /** Get the configured title length for the collection. */
    public int getTitleMaxLength() throws IOException {
        return ((Number) admin.getValue(col, "title_max_len")).intValue();
    }
    /** Get the configured description length for the collection. */
    public int getDescriptionMaxLength() throws IOException {
        return ((Number) admin.getValue(col, "description_max_len")).intValue();
    }
    /** Get the configured URL length for the collection. */
    public int getURLMaxLength() throws IOException {
        return ((Number) admin.getValue(col, "url_max_len")).intValue();
    }
    /** Get the configured Publisher length for the collection. */
    public int getPublisherMaxLength() throws IOException {
        return ((Number) admin.getValue(col, "publisher_max_len")).intValue();
    }

    /** Get the configured extra title data fields for the collection. */
    public Map getTitleExtra() throws IOException {
        return (Map) admin.getValue(col, "title_extra");
    }

    /** Specify the size of the Title record.
     * @param titleSize		The raw size of the title record, in bytes.
     * @param titleLength	The maximum length of the title field, in bytes.
     * @param descriptionLength	The maximum length of the description field, in bytes.
     * @param urlLength		The maximum length of the URL field, in bytes.
     * @param publisherLength	The maximum length of the publisher field, in bytes.
     * @param extraFields	Additional title record fields.  The keys specify the
     * names of the additional fields; the values are the maximum length of each field.
     */
    public void setTitleRecord(int titleSize, int titleLength, int descriptionLength, int urlLength, int publisherLength, Map extraFields) throws IOException {
        StringBuffer content = new StringBuffer(1024);
        content.append("charset=utf-8&col=");
        server.urlEncode(content,col.getID());
        content.append("&titlesize=");
        content.append(titleSize);
        content.append("&titlemaxlen=");
        content.append(titleLength);
        content.append("&descriptionmaxlen=");
        content.append(descriptionLength);
        content.append("&urlmaxlen=");
        content.append(urlLength);
        content.append("&publishermaxlen=");
        content.append(publisherLength);

        // Extra fields are numbered from 0 in the map's iteration order, and each name and its
        // length share the same n, so extrafieldN pairs with extramaxlenN. The map {"author": 40}
        // adds "&extrafield0=author&extramaxlen0=40", and an empty map adds nothing.
        int n = 0;
        Iterator it = extraFields.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            // Keys must be String and values Integer. Other types fail here with
            // ClassCastException before anything is posted.
            String name = (String) e.getKey();
            Integer lenObj = (Integer)e.getValue();

            content.append("&extrafield");
            content.append(n);
            content.append('=');
            BrivarenServer.urlEncode(content, name);
            content.append("&extramaxlen");
            content.append(n);
            content.append('=');
            content.append(lenObj);
            n++;
        }
        
        admin.POST("/admin/api/titlerecord.spy", content.toString());
    }

    /** Indicate that no deduplication is required. */
    public static final int NO_DEDUP = 2;
    /** Indicate that only the title and description should be used to deduplicate. */
    public static final int TITLE_AND_DESCRIPTION = 0;
    /** Indicate that the entire text should be used to deduplicate. */
    public static final int ENTIRE_DOCUMENT = 1; // dedup by entire document

    /** Get the dedup_by value for the indexer. */
    public int getDedupBy() throws IOException {
        return ((Number) admin.getValue(col, "dedup_by")).intValue();
    }

    /** Set the dedup_by value for the indexer.  Should be one of TITLE_AND_DESCRIPTION, ENTIRE_DOCUMENT, or NO_DEDUP. */
    public void setDedupBy(int n) throws IOException {
        // The value is sent unchecked, and nothing here restricts it to the three constants. Their
        // numbers differ from their declaration order: NO_DEDUP is 2.
        admin.setValue(col, "dedup_by", new Integer(n));
    }

    /** Check that the quality lies between -16 and 15. */
    private static final void check_quality(int quality) {
        // Both ends are inclusive, giving 32 allowed values from -16 to 15.
        if (!(quality >= -16 && quality <= 15)) {
            throw new IllegalArgumentException("quality out of range: " + quality);
        }
    }

    /**
     * Builds the wire list of (text, field, weight, maxRawFreq) tuples. getText reads the same
     * positions, so the order must change in both together.
     */
    private static PythonList putText(Collection texts) {
        PythonList l = new PythonList(texts.size());
        Iterator it = texts.iterator();
        
        while(it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof IndexerText)){
                throw new IllegalArgumentException(
                        "Text must be Collection of IndexerText: "+o.toString());
            }
            IndexerText t = (IndexerText)o;
            String s = t.getText();
            if (s==null) {
                // entries without text are skipped
                continue;
            } else {
                String f = t.getField();
                // A null field is sent as the empty string, so no tuple element is null.
                if (f==null) f=""; 
                PythonTuple dTup = new PythonTuple();
                dTup.add(s);
                dTup.add(f);
                dTup.add(new Integer(t.getWeight()));
                dTup.add(new Integer(t.getMaxRawFreq()));
                l.add(dTup);
            }

        }

        return l;

    }  

    /**
     * Each element must be a PythonTuple laid out as putText writes it. Any other type raises
     * ClassCastException.
     */
    private static Collection getText(PythonList pList) {
    
        List retList = new ArrayList();
        
        for (int i=0;i< pList.size();i++){
            PythonTuple dTup = (PythonTuple)pList.get(i);
            String s = (String)dTup.get(0);
            String f = (String)dTup.get(1);

            int w = ((Number) dTup.get(2)).intValue();
            int m = ((Number) dTup.get(3)).intValue();

            retList.add(new IndexerText(s,f,w,m));

            }

        return retList;
    }


    private static PythonList putTerms(Collection terms) {
        PythonList l = new PythonList(terms.size());
        Iterator it = terms.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            // Every element must be a String. The exception is raised while the request is being
            // built, before any POST, so the index is left unchanged.
            if (!(o instanceof String)){
                throw new IllegalArgumentException(
                        "terms must be Collection of String: "+o.toString());
            }
            l.add((String)o);
        }
        return l;

    }  

    private static Collection getTerms(PythonList pList) {
    
        List retList = new ArrayList();
        
        for (int i=0;i< pList.size();i++){
            String s= (String) pList.get(i);
            retList.add(s);
            
            }
        return retList;
    }

    private static byte[] getContent(URLConnection uc) throws IOException {
        InputStream in = uc.getInputStream();

        // getContentLength returns -1 when the length is unknown, and then the buffer grows as
        // needed. Otherwise it starts at the announced size.
        int n = uc.getContentLength();
        ByteArrayOutputStream baos;

        if (n == -1) {
            baos = new ByteArrayOutputStream();
        } else {
            baos = new ByteArrayOutputStream(n);
        }
        
        // read() returns -1 at end of stream, which ends the loop. Bytes are copied one at a time.
        for (int c = in.read(); c >= 0; c = in.read()) baos.write(c);
        in.close();
        return baos.toByteArray();

    }

    /** Fetch a document from a URL and parse it. */
    public IndexerDocument parse(URL u) throws IOException {
        if (u == null) {
            throw new IllegalArgumentException("null URL");
        }

        URLConnection uc = u.openConnection();
        byte[] data = getContent(uc);

        // The headers are read after the body and before disconnect. A missing Content-Type gives
        // null here, which parse1 rejects with IllegalArgumentException.
        String contentType = uc.getContentType();
        // getLastModified returns 0 when the header is absent, so such a document gets the epoch
        // as its date.
        Date date = new Date(uc.getLastModified());
        // Only HTTP connections are disconnected explicitly.
        if (uc instanceof HttpURLConnection) {
            ((HttpURLConnection)uc).disconnect();
        }

        int dataSize = data.length;
        int flags = 0;

        // Fetched documents always carry flags 0.
        return parse(u, dataSize, date, (short) flags, contentType, data);
    }

    private String parse1(URL url, int size, Date date, short flags, 
            String contentType, String content) throws UnsupportedEncodingException {

        if (contentType == null) {
            throw new IllegalArgumentException("null contentType");
        }

        if (content == null) {
            throw new IllegalArgumentException("null content");
        }

        if (url == null) {
            throw new IllegalArgumentException("null URL");
        }
  
        if (date == null) {
            throw new IllegalArgumentException("null Date");
        }

        StringBuffer bContent = new StringBuffer(4096);
        bContent.append("charset=utf-8&col=");
        server.urlEncode(bContent, col.getID());
        bContent.append("&url=");
        server.urlEncode(bContent, url);
        bContent.append("&size=");
        bContent.append(size);
        bContent.append("&date=");
        // Seconds since the epoch, truncated and narrowed to int, so 1,000,000,000,999 ms is sent
        // as 1000000000. The milliseconds are lost.
        bContent.append((int) (date.getTime()/1000));
        bContent.append("&flags=");
        bContent.append(flags);
        bContent.append("&contenttype=");
        server.urlEncode(bContent, contentType);
        // The nodecode flag is added whenever content is empty. That covers every call from the
        // byte-array overloads, and also a String call with empty content.
        if (content.length() == 0)
            bContent.append("&nodecode=content");
        // "content" must stay the last field. The byte-array overloads pass "" here, and bytes()
        // appends their percent-encoded data straight after the trailing "content=".
        bContent.append("&content=");
        server.urlEncode(bContent,content);
            
        return bContent.toString();
    }
    
    /**
     * The reply tuple is read by position: 0 title, 1 description, 2 publisher, 3 URL string, 4
     * size, 5 date in seconds, 6 flags, 7 language code, 8 text list, 9 term list, and optionally
     * 10 the extra map.
     */
    private IndexerDocument parse2(PythonTuple tup) throws MalformedURLException {
        String title = (String) tup.get(0);
        String description = (String) tup.get(1);
        String publisher = (String) tup.get(2);
        
        URL documentURL = server.newURL((String) tup.get(3));

        int documentSize = ((Number) tup.get(4)).intValue();
        // 1000L makes the multiplication long, since 1000000000 * 1000 would overflow an int. The
        // round trip turns 1,000,000,000,999 ms into 1,000,000,000,000 ms.
        Date documentDate = new Date(((Number) tup.get(5)).intValue()*1000L);
        // Narrowed to short like the flags sent in, so bits above the low 16 are dropped.
        short documentFlags = (short) ((Number) tup.get(6)).intValue();
        Locale locale = BrivarenServer.la_locale((String) tup.get(7));
        Collection text = getText((PythonList) tup.get(8));
        Collection terms = getTerms((PythonList) tup.get(9));

        // A reply with only ten entries still yields a non-null, empty extra map.
        Map extra = tup.size() > 10 ? (Map)tup.get(10) : new PythonDictionary();
                
        return new IndexerDocument(title,
                        description,
                        publisher,
                        documentURL,
                        documentSize,
                        documentDate,
                        documentFlags,
                        extra,
                        locale,
                        text,
                        terms);
    }

    /** Parse a document from a content. Return the document parsed from 
     * the <tt>contentType</tt> and <tt>content</tt>, with the document
     * attributes set from the other arguments. */
    public IndexerDocument parse(URL url, int size, Date date,
            short flags, String contentType,String content) throws IOException {


        String s = parse1(url, size, date, flags, contentType, content);

        PythonTuple tup = (PythonTuple) admin.POST1("/admin/api/parse.spy", s);
        
        return parse2(tup);

    }

    /** Parse a document from a content. Return the document parsed from 
     * the <tt>contentType</tt> and <tt>content</tt>, with the document
     * attributes set from the other arguments. */
    public IndexerDocument parse(URL url, int size, Date date,
            short flags, String contentType,byte content[]) throws IOException {

        String s = parse1(url, size, date, flags, contentType, "");

        PythonTuple tup =
                (PythonTuple) admin.POST1("/admin/api/parse.spy", bytes(s, content));
        
        return parse2(tup);

    }

    private void allTermsLog(URL u) throws IOException {
        StringBuffer bContent = new StringBuffer(4096);
        bContent.append("charset=utf-8&col=");
        server.urlEncode(bContent, col.getID());
        bContent.append("&url=");
        server.urlEncode(bContent,u);
        admin.POST("/tools/gettermsgo.html", bContent.toString());
    }

    private void allTermsLog(IndexerDocument doc) throws IOException {
        allTermsLog(doc.getURL());
    }

    /** Insert the document into the index. */
    public void insert(IndexerDocument doc, int quality) throws IOException {
        // Quality is checked before the document, so a bad quality is reported even when the
        // document is null.
        check_quality(quality);

        if (doc == null) {
            throw new IllegalArgumentException("null IndexerDocument");
        }

        StringBuffer bContent = new StringBuffer(4096);
        bContent.append("charset=utf-8&col=");
        server.urlEncode(bContent, col.getID());
        bContent.append("&url=");
        server.urlEncode(bContent, doc.getURL());
        bContent.append("&size=");
        bContent.append(doc.getSize());
        bContent.append("&date=");
        bContent.append((int)(doc.getDate().getTime()/1000));
        bContent.append("&flags=");
        bContent.append(doc.getFlags());
        bContent.append("&title=");
        server.urlEncode(bContent,doc.getTitle());
        bContent.append("&summary=");
        server.urlEncode(bContent, doc.getDescription());
        bContent.append("&publisher=");
        server.urlEncode(bContent, doc.getPublisher());

        Map m = doc.getExtra();
        // Any other Map is copied into a PythonDictionary before encoding.
        if (! (m instanceof PythonDictionary)) { m = new PythonDictionary(m); }
        bContent.append("&extra=");
        server.urlEncode(bContent, m);

        Locale locale = doc.getLocale();
        bContent.append("&language=");
        server.urlEncode(bContent, BrivarenServer.locale_la(locale));
        bContent.append("&quality=");
        bContent.append(quality);

        // Terms and text are optional and are left out of the request when null. Title, summary
        // and publisher are always sent by this overload.
        Collection terms = doc.getTerms();
        if (terms != null) {
            bContent.append("&terms=");
            server.urlEncode(bContent,putTerms(terms));
        }
        Collection text = doc.getText();
        if (text != null) {
            bContent.append("&text=");
            server.urlEncode(bContent, putText(text));
        }
       
        admin.POST("/admin/api/insert.spy", bContent.toString());
        // This runs only after the POST returns. If the POST throws, the results cache is not
        // cleared.
        server.clearResultsCache();
    }


    /**
     * Fetch a document from a url and insert it.
     */
    public void insert(URL u, int quality) throws IOException {
        check_quality(quality);
        if (u == null) {
            throw new IllegalArgumentException("null URL");
        }

        URLConnection uc = u.openConnection();
        byte[] data = getContent(uc);

        String contentType = uc.getContentType();
        Date date = new Date(uc.getLastModified());
        if (uc instanceof HttpURLConnection) {
            ((HttpURLConnection)uc).disconnect();
        }

        int dataSize = data.length;
        int flags = 0;
        
        // All metadata is left null so that insert1 omits those fields. The byte-array overload is
        // chosen because data is a byte array.
        String title = null;
        String description = null;
        String publisher = null;

        Map extra = null;
        Locale language = null;

        Collection texts = null;
        Collection terms = null;

        insert(u, dataSize, date, (short) flags, quality, contentType, data,
                title,description,publisher,extra,language,texts,terms);

    }

    private String insert1(URL u, int size, Date date, short flags, int quality,String contentType, String content,
            String title, String description, String publisher,Map extra, Locale language, Collection texts, Collection terms) 
            throws UnsupportedEncodingException{

        if (contentType == null) {
            throw new IllegalArgumentException("null contentType");
        }

        if (content == null) {
            throw new IllegalArgumentException("null content");
        }

        // Direct callers of the full insert overloads get the same quality range check.
        check_quality(quality);

        if (u == null) {
            throw new IllegalArgumentException("null URL");
        }

        if (date == null) {
            throw new IllegalArgumentException("null Date");
        }
        
        StringBuffer bContent = new StringBuffer(4096);
        bContent.append("charset=utf-8&col=");
        BrivarenServer.urlEncode(bContent,col.getID());
        bContent.append("&url=");
        BrivarenServer.urlEncode(bContent,u);
        bContent.append("&size=");
        bContent.append(size);
        bContent.append("&date=");
        bContent.append((int)(date.getTime()/1000));
        bContent.append("&flags=");
        bContent.append(flags);
        bContent.append("&quality=");
        bContent.append(quality);

        // Each optional field is sent only when it is non-null.
        if (title != null) {
            bContent.append("&title=");
            BrivarenServer.urlEncode(bContent,title);
        }

        if (description != null) {
            bContent.append("&summary=");
            BrivarenServer.urlEncode(bContent, description);
        }
        if (publisher != null) {
            bContent.append("&publisher=");
            BrivarenServer.urlEncode(bContent, publisher);
        }

        if (extra != null) {
            if (!(extra instanceof PythonDictionary)) { 
                extra = new PythonDictionary(extra); 
            }
            bContent.append("&extra=");
            BrivarenServer.urlEncode(bContent, extra);
        }

        if (language != null) {
            bContent.append("&language=");
            BrivarenServer.urlEncode(bContent, BrivarenServer.locale_la(language));
        }

        if (terms != null) {
            bContent.append("&terms=");
            BrivarenServer.urlEncode(bContent,putTerms(terms));
        }

        if (texts != null) {
            bContent.append("&text=");
            BrivarenServer.urlEncode(bContent,putText(texts));
        }

        bContent.append("&contenttype=");
        BrivarenServer.urlEncode(bContent,contentType);
        if (content.length() == 0)
            bContent.append("&nodecode=content");
        // As in parse1, content must remain the last field, because the byte-array insert appends
        // its encoded bytes after it.
        bContent.append("&content=");
        BrivarenServer.urlEncode(bContent,content);

        return bContent.toString();

    }

    /** Insert a document into the collection. */
    public void insert(URL u, int size, Date date, short flags, int quality,
                String contentType, String content,
                String title, String description, String publisher,
                Map extra, Locale language,
                Collection texts, Collection terms) throws IOException {
         
        admin.POST("/admin/api/insert.spy", insert1(u,size,date,flags,quality,contentType,content,
                title,description,publisher,extra,language,texts,terms));
        server.clearResultsCache();
    }

    /** Insert a document into the collection. */
    public void insert(URL u, int size, Date date, short flags, int quality,
                String contentType, byte content[],
                String title, String description, String publisher,
                Map extra, Locale language,
                Collection texts, Collection terms) throws IOException {

        admin.POST("/admin/api/insert.spy", 
                bytes(insert1(u,size,date,flags,quality,contentType,"",
                        title,description,publisher,extra,language,texts,terms),
                        content));

        server.clearResultsCache();
    }
    
    /**
     * Uppercase hex digits, indexed by a four-bit value in bytes().
     */
    final static byte [] digits = {
        '0' , '1' , '2' , '3' , '4' , '5' ,
            '6' , '7' , '8' , '9' , 'A' , 'B' ,
        'C' , 'D' , 'E' , 'F' 
    };

    /** Append the URL-encoded content bytes to the UTF-8 bytes of the header. */
    private static byte[] bytes(String header, byte content[]) 
        throws UnsupportedEncodingException{

        if (content == null) {
            throw new IllegalArgumentException("bytes cannot be null");
        }
        if (header == null) {
            throw new IllegalArgumentException("content cannot be null");
        }

        boolean dontNeedEncoding[] = BrivarenServer.dontNeedEncoding;
        byte digits[] = IndexerAdmin.digits;

        byte bHeader[] = header.getBytes("UTF8");

        // The output length is counted before allocating, so the array is filled exactly once.
        // Each content byte that must be escaped becomes three bytes, '%' and two hex digits, so
        // it adds two to the plain count. For a 10-byte header and content {0x41, 0xE9}, if the
        // table lets 0x41 through, the length is 10 + 2 + 2 = 14.
        int len = bHeader.length + content.length;
        for (int i = 0; i < content.length; i++) {
            byte b = content[i];
            // Java bytes are signed, so every byte from 0x80 up reads as negative here. The b < 0
            // test must come first, because a negative index into dontNeedEncoding would throw.
            if (b < 0 || !dontNeedEncoding[b]) {
                len += 2;
            }
        }

        byte [] bytes = new byte [len];

        int bi=0;
        for (int i = 0; i < bHeader.length; i++) {
            bytes[bi++] = bHeader[i];
        }

        for (int i = 0; i < content.length; i++) {
            byte b = content[i];
        
            // This test must match the counting loop exactly, or bi ends short of or past the end
            // of the array.
            if (b >= 0 && dontNeedEncoding[b]) {
                             
                // A space that the table lets through is written as '+', still one byte, so the
                // count above stays right.
                if (b == ' ') {
                    b = '+';
                }

                bytes[bi++] = b;
            } else {
                bytes[bi++] = '%';
                // The mask strips the sign extension of the shift. For 0xE9, which is -23 as a
                // byte, -23 >> 4 is -2, and -2 & 0xF is 14, so the output is "%E9".
                bytes[bi++] = digits[(b >> 4) & 0xF];
                bytes[bi++] = digits[b & 0xF];
            }
        }

        return bytes;

    }

}
