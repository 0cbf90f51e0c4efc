/*
 * Adapts an HTTPClient HTTPResponse to the HTTPResponseWrapper interface by forwarding each call
 * unchanged to the wrapped response, so its return values and its IOException,
 * NumberFormatException or IllegalArgumentException reach the caller as they are.
 */
package com.brivaren.xpa.search;

import com.brivaren.HTTPClient.HTTPResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

class HTTPClient_HTTPResponseWrapper implements HTTPResponseWrapper {
    /**
     * Set only by the constructor. Every method dereferences it without a null check, so a null
     * response makes each call throw NullPointerException.
     */
    HTTPResponse response;
    
    HTTPClient_HTTPResponseWrapper(HTTPResponse resp) {
        response = resp;
    }
    public int getStatusCode () throws IOException
    { return response.getStatusCode(); }
    public String getReasonLine () throws IOException
    { return response.getReasonLine(); }
    public String getVersion () throws IOException
    { return response.getVersion(); }
    public String getHeader (String hdr) throws IOException
    { return response.getHeader(hdr); }
    public int getHeaderAsInt (String hdr) throws IOException, NumberFormatException
    { return response.getHeaderAsInt(hdr); }
    public Date getHeaderAsDate (String hdr) throws IOException, IllegalArgumentException
    { return response.getHeaderAsDate(hdr); }
    public Enumeration listHeaders() throws IOException
    { return response.listHeaders(); }
    public InputStream getInputStream () throws IOException
    { return response.getInputStream(); }
}
