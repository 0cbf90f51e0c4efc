// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * Encoders used by authorization handlers.
 */
public final class Codecs
{
    private Codecs()
    {
    }

    /**
     * @param string the string to encode
     * @return the base64 encoding of the string
     */
    public static String base64Encode( String string )
    {
        return HTTPClient.Codecs.base64Encode( string );
    }
}
