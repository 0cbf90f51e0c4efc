// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * A name/value pair, such as a request header or a query parameter.
 */
public final class NVPair
{
    /** The pair handed to HTTPClient 0.3-3. */
    final HTTPClient.NVPair served;

    public NVPair( String name, String value )
    {
        served = new HTTPClient.NVPair( name, value );
    }

    public String getName()
    {
        return served.getName();
    }

    public String getValue()
    {
        return served.getValue();
    }

    /**
     * The pairs as HTTPClient 0.3-3 takes them; null stays null.
     */
    static HTTPClient.NVPair[] served( NVPair[] pairs )
    {
        if ( pairs == null )
            return null;
        HTTPClient.NVPair[] served = new HTTPClient.NVPair[pairs.length];
        for ( int i = 0; i < pairs.length; i++ )
            served[i] = pairs[i].served;
        return served;
    }
}
