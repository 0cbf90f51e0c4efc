// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * A connection for https. HTTPClient 0.3-3 speaks no https, so the constructor throws
 * ProtocolNotSuppException, as every HTTPConnection for "https" does.
 */
public class HTTPSConnection extends HTTPConnection
{
    public HTTPSConnection()
        throws ProtocolNotSuppException
    {
        super( "https", "", -1 );
    }
}
