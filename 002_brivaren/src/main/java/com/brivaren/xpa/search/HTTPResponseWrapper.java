package com.brivaren.xpa.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

/**
 * Library-agnostic HTTPResponse access interface.
 */
public interface HTTPResponseWrapper {

    /**
     * Get the numeric HTTP status code.
     */
    public int getStatusCode() throws IOException;

    /**
     * Get the HTTP reason line.
     */
    public String getReasonLine() throws IOException;

    /**
     * Get the HTTP protocol version.
     */
    public String getVersion() throws IOException;

    /**
     * Get a header value.
     */
    public String getHeader(String name) throws IOException;

    /**
     * Get a header value as an int.
     */
    public int getHeaderAsInt(String name) throws IOException, NumberFormatException;

    /**
     * Get a header value as a date.
     */
    public Date getHeaderAsDate(String name)
	throws IOException, IllegalArgumentException;

    /**
     * Get header names.
     */
    public Enumeration listHeaders() throws IOException;

    /**
     * Get data stream.
     */
    public InputStream getInputStream() throws IOException;
}
