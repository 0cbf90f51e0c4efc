package com.brivaren.xpa.server;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * An Brivaren Scanner Collection.
 * This instance represents a remote Scanner Collection.
 */
public final class ScannerCollection extends IndexerCollection {

    /**
     * Creates a Scanner Collection.
     */
    ScannerCollection(int type, BrivarenServer server,
            Locale locale, String id, String name,
            boolean defaultSearch, boolean defaultShow) {
        super(type, server, locale, id, name, defaultSearch, defaultShow);
    }

    /**
     * Gets the spidering status for this collection from the Brivaren Server.
     * Each call to this method will produce a network call.
     */
    public ScannerStatus getScannerStatus() throws IOException {
        String path = "/api/spiderstatus.spy?col=" + getID();
        PythonTuple tuple = (PythonTuple) server.GET(path);
        return new ScannerStatus(this, tuple);
    }

    /**
     * Gets a new status using {@link #getScannerStatus}.
     */
    public BrivarenCollectionStatus getStatus() throws IOException {
        return getScannerStatus();
    }

    /**
     * Adds a URL to the spidering queue of the collection.
     * @param url the URL of the document to add.
     * @exception IOException
     *             if a network error occured
     */
    public void addURL(URL url) throws IOException {
        server.addURL(this, url,
                -1, // use default priority
                null, null, null, // don't specify name, snippet or title
                false // don't append full snippet
                );
    }

    /**
     * Causes a previously indexed URL to be added to the spidering queue.
     * @param url the URL to re-visit
     * @param reindex passed on to the server's revisit request
     * @exception  IOException if a network error occured
     */
    public void revisitURL(URL url, boolean reindex)
        throws IOException {
        server.revisitURL(this, url, reindex, false);
    }

    /**
     * Gets the local status for a given {@link java.net.URL URL} from the
     * Brivaren Server.
     */
    public URLStatus getURLStatus(URL url) throws IOException {
        return server.getURLStatus(this, url);
    }

    /* (non-Javadoc)
     * @see com.brivaren.xpa.server.BrivarenCollection#admin(
     *         com.brivaren.xpa.server.ServerAdmin)
     */
    public CollectionAdmin admin(ServerAdmin admin) {
        return new ScannerAdmin(this, server, admin);
    }

    /**
     * Gets a source-code-like representation of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(ScannerCollection)")
                .append(server)
                .append(".getSearchCollection(\"")
                .append(id)
                .append("\")");
        return sb.toString();
    }

    /**
     * Stateless, so the single shared factory instance below can serve every caller.
     */
    private static final class Factory implements CollectionFactory {

        public BrivarenCollection create(int type, BrivarenServer server,
                Locale locale, String id, String name,
                boolean defaultSearch, boolean defaultShow) {
            return new ScannerCollection(type, server, locale, id, name,
                    defaultSearch, defaultShow);
        }

    };

    static final CollectionFactory factory = new Factory();

}
