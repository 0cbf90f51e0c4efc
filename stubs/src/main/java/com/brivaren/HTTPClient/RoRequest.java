// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * The request an authorization handler is asked about.
 */
public interface RoRequest
{
    /**
     * @return the connection the request is sent on
     */
    HTTPConnection getConnection();
}
