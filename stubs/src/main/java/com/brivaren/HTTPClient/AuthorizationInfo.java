// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * A challenge (host, port, scheme, realm) or the credentials that answer it.
 */
public class AuthorizationInfo
{
    /** The info of HTTPClient 0.3-3 this one stands for. */
    final HTTPClient.AuthorizationInfo served;

    AuthorizationInfo( HTTPClient.AuthorizationInfo served )
    {
        this.served = served;
    }

    /**
     * Credentials sent as "scheme cookie", as for Basic.
     */
    public AuthorizationInfo( String host, int port, String scheme, String realm,
        String cookie )
    {
        this( new HTTPClient.AuthorizationInfo( host, port, scheme, realm, cookie ) );
    }

    /**
     * Credentials given as parameters.
     */
    public AuthorizationInfo( String host, int port, String scheme, String realm,
        NVPair[] params, Object info )
    {
        this( new HTTPClient.AuthorizationInfo( host, port, scheme, realm,
            NVPair.served( params ), info ) );
    }

    /**
     * @return the host, in lower case
     */
    public final String getHost()
    {
        return served.getHost();
    }

    public final int getPort()
    {
        return served.getPort();
    }

    public final String getScheme()
    {
        return served.getScheme();
    }

    public final String getRealm()
    {
        return served.getRealm();
    }
}
