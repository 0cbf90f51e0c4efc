// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * The response to a request, read from the server on the first call that needs it. Failures of
 * HTTPClient's modules come out as IOExceptions.
 */
public class HTTPResponse
{
    /** The connection the request went over, for the host and port of challenges. */
    private final HTTPClient.HTTPConnection connection;

    /** The response of HTTPClient 0.3-3 this one stands for. */
    private final HTTPClient.HTTPResponse served;

    HTTPResponse( HTTPClient.HTTPConnection connection, HTTPClient.HTTPResponse served )
    {
        this.connection = connection;
        this.served = served;
    }

    public final int getStatusCode()
        throws IOException
    {
        try {
            return served.getStatusCode();
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    public final String getReasonLine()
        throws IOException
    {
        try {
            return served.getReasonLine();
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @return the HTTP version of the response, e.g. "HTTP/1.1"
     */
    public final String getVersion()
        throws IOException
    {
        try {
            return served.getVersion();
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @return the header's value, or null if it is absent
     */
    public String getHeader( String header )
        throws IOException
    {
        try {
            return served.getHeader( header );
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @exception NumberFormatException if the header is absent or not an int
     */
    public int getHeaderAsInt( String header )
        throws IOException, NumberFormatException
    {
        try {
            return served.getHeaderAsInt( header );
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @return the header's date, or null if it is absent
     * @exception IllegalArgumentException if the header is not a date
     */
    public Date getHeaderAsDate( String header )
        throws IOException, IllegalArgumentException
    {
        try {
            return served.getHeaderAsDate( header );
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @return the names of the headers
     */
    public Enumeration listHeaders()
        throws IOException
    {
        try {
            return served.listHeaders();
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * @return the body
     */
    public InputStream getInputStream()
        throws IOException
    {
        try {
            return served.getInputStream();
        } catch ( HTTPClient.ModuleException e ) {
            throw HTTPConnection.failure( e );
        }
    }

    /**
     * Parses the challenges of the named header, WWW-Authenticate or Proxy-Authenticate. Each
     * gives its scheme and realm, with the host and port of the server, or of the proxy for
     * Proxy-Authenticate.
     *
     * @return the challenges in the order given; none if the header is absent
     */
    public AuthorizationInfo[] getAuthorizationInfo( String header )
        throws IOException
    {
        String value = getHeader( header );
        if ( value == null )
            return new AuthorizationInfo[0];
        List challenges = new ArrayList();
        boolean proxy = header.equalsIgnoreCase( "Proxy-Authenticate" );
        String host = proxy ? connection.getProxyHost() : connection.getHost();
        int port = proxy ? connection.getProxyPort() : connection.getPort();

        // A challenge is a scheme followed by name=value parameters, all separated by commas; a
        // token not followed by "=" starts the next challenge.
        String scheme = null;
        String realm = null;
        int length = value.length();
        int pos = 0;
        while ( true ) {
            while ( pos < length
                && ( value.charAt( pos ) == ',' || Character.isWhitespace( value.charAt( pos ) ) ) )
                pos++;
            if ( pos == length )
                break;
            int start = pos;
            while ( pos < length && value.charAt( pos ) != '=' && value.charAt( pos ) != ','
                && !Character.isWhitespace( value.charAt( pos ) ) )
                pos++;
            String token = value.substring( start, pos );
            while ( pos < length && Character.isWhitespace( value.charAt( pos ) ) )
                pos++;
            if ( pos == length || value.charAt( pos ) != '=' ) {
                if ( scheme != null )
                    challenges.add( new AuthorizationInfo( host, port, scheme, realm, null ) );
                scheme = token;
                realm = null;
                continue;
            }
            pos++;
            while ( pos < length && Character.isWhitespace( value.charAt( pos ) ) )
                pos++;
            StringBuffer param = new StringBuffer();
            if ( pos < length && value.charAt( pos ) == '"' ) {
                pos++;
                while ( pos < length && value.charAt( pos ) != '"' ) {
                    if ( value.charAt( pos ) == '\\' && pos + 1 < length )
                        pos++;
                    param.append( value.charAt( pos++ ) );
                }
                pos++;
            } else {
                while ( pos < length && value.charAt( pos ) != ','
                    && !Character.isWhitespace( value.charAt( pos ) ) )
                    param.append( value.charAt( pos++ ) );
            }
            if ( token.equalsIgnoreCase( "realm" ) )
                realm = param.toString();
        }
        if ( scheme != null )
            challenges.add( new AuthorizationInfo( host, port, scheme, realm, null ) );
        return (AuthorizationInfo[]) challenges.toArray( new AuthorizationInfo[challenges.size()] );
    }

    /**
     * @return the status line and headers
     */
    public String toString()
    {
        return served.toString();
    }
}
