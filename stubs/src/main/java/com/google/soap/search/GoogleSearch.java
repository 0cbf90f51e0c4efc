/*
 * Stands in for com.google.soap.search.GoogleSearch of the Google Web APIs client, which cannot be
 * had here: sends doGoogleSearch as a SOAP request to http://api.google.com/search/beta2 and reads
 * the hits from the reply. Written from the calls the resource service makes.
 */
package com.google.soap.search;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One search of the Google Web APIs: set the key and the query, then call {@link #doSearch()}.
 */
public class GoogleSearch {

    private static final String ENDPOINT = "http://api.google.com/search/beta2";

    private String key = "";

    private String queryString = "";

    public void setKey(String key) {
        this.key = key;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Sends the search, asking for the first ten hits.
     * @return the hits
     * @throws GoogleSearchFault for a SOAP fault, and for every other failure
     */
    public GoogleSearchResult doSearch() throws GoogleSearchFault {
        String request = "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns1:doGoogleSearch xmlns:ns1=\"urn:GoogleSearch\">"
                + "<key>" + escape(key) + "</key><q>" + escape(queryString) + "</q>"
                + "<start>0</start><maxResults>10</maxResults><filter>true</filter><restrict></restrict>"
                + "<safeSearch>false</safeSearch><lr></lr><ie>UTF-8</ie><oe>UTF-8</oe>"
                + "</ns1:doGoogleSearch></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "urn:GoogleSearchAction");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // A fault comes with status 500; its body is read like any other reply.
            InputStream body = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
            if (body == null) {
                throw new GoogleSearchFault("HTTP " + connection.getResponseCode() + " from " + ENDPOINT);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = body) {
                in.transferTo(reply);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply.toByteArray()));
            Node fault = document.getElementsByTagName("faultstring").item(0);
            if (fault != null) {
                throw new GoogleSearchFault(fault.getTextContent());
            }
            if (document.getElementsByTagName("resultElements").getLength() == 0) {
                throw new GoogleSearchFault("no resultElements in the reply of " + ENDPOINT);
            }
            NodeList items = ((Element) document.getElementsByTagName("resultElements").item(0))
                    .getElementsByTagName("item");
            GoogleSearchResultElement[] elements = new GoogleSearchResultElement[items.getLength()];
            for (int i = 0; i < elements.length; i++) {
                Element item = (Element) items.item(i);
                elements[i] = new GoogleSearchResultElement(text(item, "URL"), text(item, "title"));
            }
            return new GoogleSearchResult(elements);
        } catch (GoogleSearchFault f) {
            throw f;
        } catch (Exception e) {
            throw new GoogleSearchFault(e.toString(), e);
        }
    }

    private static String text(Element item, String name) {
        Node node = item.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
