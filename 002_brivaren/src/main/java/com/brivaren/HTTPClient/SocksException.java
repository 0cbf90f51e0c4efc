package com.brivaren.HTTPClient;

import java.io.IOException;

/**
 * This exception is thrown when the SOCKS gateway replies with an error.
 */
public class SocksException extends IOException
{
    /**
     * As an IOException, it is caught by any handler that catches IOException.
     */
    public SocksException()
    {
        super();
    }

    /**
     * @param s an error string
     */
    public SocksException( String s )
    {
        super( s );
    }
}
