/*
 * Stands in for com.sun.portal.search.demo.Search of the portal search SDK, which cannot be had
 * here: sends one search to a portal search server (an RDM request in SOIF, posted over HTTP) and
 * holds the result count and the stream of result objects. Written from the calls the resource
 * service's portal search retrievers make.
 */
package com.sun.portal.search.demo;

import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One search. The request is
 * <pre>
 * &#64;RDMHEADER { -
 * rdm-version{3}:	1.0
 * rdm-type{10}:	rd-request
 * rdm-query-language{6}:	search
 * }
 * &#64;RDMQUERY { -
 * scope{n}:	...
 * view-attributes{n}:	...
 * view-order{n}:	...
 * view-hits{n}:	first-last
 * database{n}:	...
 * }
 * </pre>
 * and the reply an RDM header holding <code>result-count</code>, followed by one
 * <code>&#64;DOCUMENT</code> object per hit shown.
 */
public class Search {

    private final String scope;

    private final String viewAttributes;

    private final String viewOrder;

    private final int firstHit;

    private final int viewHits;

    private final String queryLanguage;

    private final String database;

    private final String rdmServer;

    private int resultCount;

    private SOIFInputStream resultStream;

    /**
     * @param scope the query
     * @param viewAttributes the attributes wanted for each hit, comma separated
     * @param viewOrder the order of the hits, e.g. -score
     * @param firstHit the first hit wanted, from 1
     * @param viewHits how many hits are wanted
     * @param queryLanguage the query language, e.g. search
     * @param database the database searched
     * @param rdmServer the URL of the server
     * @param ssoToken a single sign-on token, or null for an anonymous search
     */
    public Search(String scope, String viewAttributes, String viewOrder, int firstHit, int viewHits,
            String queryLanguage, String database, String rdmServer, String ssoToken) {
        this.scope = scope;
        this.viewAttributes = viewAttributes;
        this.viewOrder = viewOrder;
        this.firstHit = firstHit;
        this.viewHits = viewHits;
        this.queryLanguage = queryLanguage;
        this.database = database;
        this.rdmServer = rdmServer;
    }

    /**
     * Sends the search and reads the reply.
     * @throws IOException if the server cannot be reached or refuses the search
     */
    public void doQuery() throws IOException {
        StringBuilder request = new StringBuilder();
        request.append("@RDMHEADER { -\n");
        attribute(request, "rdm-version", "1.0");
        attribute(request, "rdm-type", "rd-request");
        attribute(request, "rdm-query-language", queryLanguage);
        request.append("}\n@RDMQUERY { -\n");
        attribute(request, "scope", scope);
        attribute(request, "view-attributes", viewAttributes);
        attribute(request, "view-order", viewOrder);
        attribute(request, "view-hits", firstHit + "-" + (firstHit + viewHits - 1));
        attribute(request, "database", database);
        request.append("}\n");

        HttpURLConnection connection = (HttpURLConnection) new URL(rdmServer).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-soif");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        SOIFInputStream stream = new SOIFInputStream(new ByteArrayInputStream(reply.toByteArray()));
        SOIF header = stream.readSOIF();
        if (header == null || header.getValue("result-count") == null) {
            throw new IOException("no RDM header in the reply of " + rdmServer);
        }
        resultCount = Integer.parseInt(header.getValue("result-count"));
        resultStream = stream;
    }

    private static void attribute(StringBuilder soif, String name, String value) {
        soif.append(name).append('{').append(value.getBytes(StandardCharsets.UTF_8).length).append("}:\t")
                .append(value).append('\n');
    }

    /**
     * @return the number of hits the search found
     */
    public int getResultCount() {
        return resultCount;
    }

    /**
     * @return the hits shown, one SOIF object each
     */
    public SOIFInputStream getResultStream() {
        return resultStream;
    }
}
