package com.brivaren.xpa.server;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SequenceQuery;
import com.brivaren.xpa.search.WordQuery;
import com.brivaren.xpa.search.XPAIOException;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a collection's configuration information.  Allows
 * retrieval or setting of a collection's name, language, and status.
 */
public class CollectionAdmin {
    BrivarenCollection col;
    BrivarenServer server;
    ServerAdmin admin;

    CollectionAdmin(BrivarenCollection col, BrivarenServer server, ServerAdmin admin) {
        this.col = col;
        this.server = server;
        this.admin = admin;
    }

    /** Returns true if collection is suspended. */
    public boolean getSuspended() throws IOException {
        // The stored value must be a Number, and any nonzero value counts as true.
        return ((Number)admin.getValue(col, "suspended")).intValue() != 0;
    }

    /** Set the suspended state of this collection. */
    public void setSuspended(boolean suspend) throws IOException {
        // Builds "/admin/suspendgo.html" or "/admin/resumego.html". The request body is col.ok.
        String path =
            "/admin/" + (suspend ? "suspend" : "resume")+"go.html";
        admin.POST(path, col.ok);
    }

    /** Erase this collection, or at least withdraw all items from it. */
    public void erase() throws IOException {
        String path = "/admin/erasego.html";
        admin.POST(path, col.ok);
    }

    /** Returns the name of this collection. */
    public String getName() throws IOException {
        return (String) admin.getValue(col, "pretty_name");
    }

    /** Sets the name of this collection. */
    public void setName(String name) throws IOException {
        if ( name == null ) {
            throw new IllegalArgumentException("name cannot be null");
        }
        // Names longer than 32 characters are rejected before any request is sent.
        if ( name.length() > 32 ) {
            throw new IllegalArgumentException("name too long: " + name);
        }
        admin.setValue(col, "pretty_name", name);
    }

    /** Returns the language of this collection. */
    public String getLanguage() throws IOException {
        return (String) admin.getValue(col, "language");
    }

    /** Sets the language of this collection. */
    public void setLanguage(String language) throws IOException {
        if ( language == null ) {
            throw new IllegalArgumentException("language cannot be null");
        }
        admin.setValue(col, "language", language);
    }

    /**
     * Returns true if this collection is searched by default.
     */
    public boolean getDefaultSearch() throws IOException {
        return ((Number)admin.getValue(col, "default_search")).intValue() != 0;
    }

    /**
     * Sets whether this collection is searched by default.
     */
    public void setDefaultSearch(boolean defaultSearch) throws IOException {
        // Written as Integer 1 or 0, matching how getDefaultSearch reads the value.
        admin.setValue(col, "default_search",
                       new Integer(defaultSearch ? 1 : 0));
    }

    /**
     * Returns true if this collection is shown by default.
     */
    public boolean getDefaultShow() throws IOException {
        return ((Number)admin.getValue(col, "default_show")).intValue() != 0;
    }

    /**
     * Sets whether this collection is shown by default.
     */
    public void setDefaultShow(boolean defaultShow) throws IOException {
        admin.setValue(col, "default_show",
                       new Integer(defaultShow ? 1 : 0));
    }

    /**
     * Gets the directory of this collection.  This may or may not
     * be displayed as a fully-qualified path.
     */
    public String getDirectory() throws IOException {
        return (String) admin.getValue(col, "dir");
    }

    /**
     * Sets the directory of this collection.  This may or may not
     * be formatted as a fully-qualified path.
     */
    public void setDirectory(String directory) throws IOException {
        if ( directory == null ) {
            throw new IllegalArgumentException("directory cannot be null");
        }
        admin.setValue(col, "dir", directory);
    }

    /**
     * Deletes all documents whose URL exactly matches the given URL.
     *
     * @param url the URL of the documents to delete.
     */
    public void deleteMatchingDocuments(URL url) throws IOException {
        try {
            Query q;
            // Both words use Locale.ENGLISH whatever the collection's language. Only the first
            // colon marks the field, so the URL's own colons stay in the text of "urlexact:".
            q = new SequenceQuery(new Query[] {
                new WordQuery("checksum:0", Query.OPTIONAL, Locale.ENGLISH),
                new WordQuery("urlexact:"+ url.toString(), Query.REQUIRED, Locale.ENGLISH),
            });
            deleteMatchingDocuments(q);
        }
        catch ( QueryNotSupportedException e ) {
            // Should not happen; the query is built from supported parts.
            throw new XPAIOException(e);
        }
    }
    
    /**
     * Deletes all documents which match a query, and clears the
     * server's results cache.
     * 
     * @param query a query which matches all and only the documents
     *  to be deleted
     * @exception QueryNotSupportedException if an unsupported query was
     *  issued.
     * @exception IOException on I/O error
     */
    public void deleteMatchingDocuments(Query query) 
            throws QueryNotSupportedException, IOException {
        String path;
        String data;
        
        // The encoded query is tied to this collection's ID.
        data = BrivarenQuery.unparse(server, query, col.getID(), false).encoding();
        path = "/admin/api/delete.spy";
        admin.POST(path, data);
        // The cache is cleared only after the POST returns; if the POST throws, the cache is left
        // as it was.
        server.clearResultsCache();
    }

    /**
     * Deletes all documents whose URL exactly matches the given URL.
     * Same as {@link #deleteMatchingDocuments(URL)}.
     *
     * @param url the URL of the documents to delete.
     */
    public void delete(URL url) 
            throws IOException 
    {
        deleteMatchingDocuments(url);
    }
    
    /**
     * Deletes all documents which match a query.
     * Same as {@link #deleteMatchingDocuments(Query)}.
     * 
     * @param query a query which matches all and only the documents
     *  to be deleted
     * @exception QueryNotSupportedException if an unsupported query was
     *  issued.
     * @exception IOException on I/O error
     */
    public void delete(Query query) 
            throws QueryNotSupportedException, IOException 
    {
        deleteMatchingDocuments(query);
    }
    
    /**
     * Delete collection.
     */
    public void destroy() throws IOException {
        // The server delete goes first and the caches are cleared after it. Emptying col.ok
        // afterwards means later commands on this object post an empty body.
        admin.POST("/admin/delcolgo.html", col.ok);
        server.clearResultsCache();
        server.clearCollectionFromCache(col.id);
        col.ok = "";
    }

    public BrivarenCollection getCollection() {
        return col;
    }

    /** Returns a text view of the configuration of this collection. */
    public String getConfigurationAsString() throws IOException {
        StringBuffer sb = new StringBuffer(1024);
        admin.getValues(col).prettyRepr(sb, "");
        return sb.toString();
    }

    /** Returns the configuration of this collection in a map. */
    public Map getConfiguration() throws IOException {
        return admin.getValues(col);
    }

    /** Updates the configuration of this collection from a text representation. */
    public void updateConfiguration(String s)
        throws IOException
    {
        admin.setValues(col, s);
    }

    /** Updates the configuration of this collection as specified in a map. */
    public void updateConfiguration(Map m)
        throws IOException
    {
        // The caller's map is wrapped in a PythonDictionary before it is sent.
        admin.setValues(col, new PythonDictionary(m));
    }

    /**
     * Returns a debugging view of the CollectionAdmin.
     */
    public String toString() {
        StringBuffer sb;

        sb = new StringBuffer(128);
        sb.append("(CollectionAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
