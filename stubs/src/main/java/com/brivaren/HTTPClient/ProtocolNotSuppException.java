// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;

/**
 * Thrown when a connection is asked for a protocol that HTTPClient 0.3-3 does not speak.
 */
public class ProtocolNotSuppException extends IOException
{
    /**
     * @param s an error string
     */
    public ProtocolNotSuppException( String s )
    {
        super( s );
    }
}
