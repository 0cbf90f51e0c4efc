// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;
import java.net.URL;

/**
 * A URLConnection for http URLs, made by the http URL handler.
 */
public class HttpURLConnection extends HTTPClient.HttpURLConnection
{
    public HttpURLConnection( URL url )
        throws IOException
    {
        super( url );
    }
}
