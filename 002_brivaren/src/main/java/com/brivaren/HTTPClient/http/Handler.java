package com.brivaren.HTTPClient.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A simple URL handler for http.
 */
public class Handler extends URLStreamHandler
{
    /**
     * Create a new instance of this protocol handler.
     */
    public Handler() throws com.brivaren.HTTPClient.ProtocolNotSuppException
    {
        // create an instance to test for protocol not supported exception.
        new com.brivaren.HTTPClient.HTTPConnection( "http", "", -1 );
    }

    /**
     * Create a new connection for the specified url.
     *
     * @param url The url for the URLConnection.
     * @return a URLConnection for the specified url.
     * @exception IOException If an input or output exception occurs
     * @exception ProtocolNotSuppException If the url protocol is not
     *            supported.
     */
    public URLConnection openConnection( URL url )
        throws IOException,
            com.brivaren.HTTPClient.ProtocolNotSuppException
    {
        // This is reached only on a handler whose constructor finished, meaning its trial
        // HTTPConnection for "http" was built without throwing ProtocolNotSuppException.
        return new com.brivaren.HTTPClient.HttpURLConnection(url);
    }
}
