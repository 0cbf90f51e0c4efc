// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;

/**
 * An HTTP connection to one server, over a connection of HTTPClient 0.3-3. That library reads
 * http.proxyHost and http.proxyPort (and http.nonProxyHosts) once, when this class is first used.
 * Failures of its modules (HTTPClient.ModuleException) come out as IOExceptions.
 */
public class HTTPConnection
{
    static
    {
        HTTPClient.AuthorizationInfo.setAuthHandler(
            new Dispatcher( HTTPClient.AuthorizationInfo.getAuthHandler() ) );
    }

    /** The connection of HTTPClient 0.3-3 the requests go over. */
    final Link served;

    /** Consulted on this connection's challenges; null leaves them to HTTPClient's own handler. */
    private AuthorizationHandler authHandler;

    /**
     * @param protocol the protocol; HTTPClient 0.3-3 speaks only "http"
     * @param port the port, or -1 for the protocol's default
     */
    public HTTPConnection( String protocol, String host, int port )
        throws ProtocolNotSuppException
    {
        try {
            served = new Link( this, protocol, host, port );
        } catch ( HTTPClient.ProtocolNotSuppException e ) {
            throw new ProtocolNotSuppException( e.getMessage() );
        }
    }

    /**
     * An http connection.
     */
    public HTTPConnection( String host, int port )
    {
        served = new Link( this, host, port );
    }

    public String getProtocol()
    {
        return served.getProtocol();
    }

    /**
     * @param context the context under which cookies and credentials are kept
     */
    public void setContext( Object context )
    {
        served.setContext( context );
    }

    public void setAllowUserInteraction( boolean allow )
    {
        served.setAllowUserInteraction( allow );
    }

    /**
     * @param time the timeout in milliseconds; 0 means none
     */
    public void setTimeout( int time )
    {
        served.setTimeout( time );
    }

    public int getTimeout()
    {
        return served.getTimeout();
    }

    /**
     * Sets the handler asked for credentials when a request on this connection meets a 401 or
     * 407 challenge. Credentials it gives are kept under the connection's context and sent again
     * on later requests.
     */
    public void setAuthHandler( AuthorizationHandler handler )
    {
        authHandler = handler;
    }

    /**
     * Stops this connection using a module.
     *
     * @param module CookieModule or RedirectionModule
     * @return whether the connection used the module; false for any other class or null
     */
    public boolean removeModule( Class module )
    {
        if ( module != CookieModule.class && module != RedirectionModule.class )
            return false;
        String name = "HTTPClient." + module.getSimpleName();
        Class[] modules = served.getModules();
        for ( int i = 0; i < modules.length; i++ ) {
            if ( modules[i].getName().equals( name ) )
                return served.removeModule( modules[i] );
        }
        return false;
    }

    /**
     * @param file the path
     * @param query the query parameters, or null
     * @param headers the request headers, or null
     */
    public HTTPResponse Get( String file, NVPair[] query, NVPair[] headers )
        throws IOException
    {
        try {
            return new HTTPResponse( served,
                served.Get( file, NVPair.served( query ), NVPair.served( headers ) ) );
        } catch ( HTTPClient.ModuleException e ) {
            throw failure( e );
        }
    }

    /**
     * @param data the request body
     */
    public HTTPResponse Post( String file, byte[] data, NVPair[] headers )
        throws IOException
    {
        try {
            return new HTTPResponse( served, served.Post( file, data, NVPair.served( headers ) ) );
        } catch ( HTTPClient.ModuleException e ) {
            throw failure( e );
        }
    }

    public HTTPResponse Head( String file, NVPair[] query, NVPair[] headers )
        throws IOException
    {
        try {
            return new HTTPResponse( served,
                served.Head( file, NVPair.served( query ), NVPair.served( headers ) ) );
        } catch ( HTTPClient.ModuleException e ) {
            throw failure( e );
        }
    }

    /**
     * Aborts the requests in progress and closes the socket.
     */
    public void stop()
    {
        served.stop();
    }

    /**
     * @return protocol://host, with :port when it is not the protocol's default
     */
    public String toString()
    {
        return served.toString();
    }

    static IOException failure( HTTPClient.ModuleException e )
    {
        return new IOException( e.getMessage(), e );
    }

    /**
     * A connection of HTTPClient 0.3-3 that knows the connection it serves.
     */
    static final class Link extends HTTPClient.HTTPConnection
    {
        final HTTPConnection owner;

        Link( HTTPConnection owner, String protocol, String host, int port )
            throws HTTPClient.ProtocolNotSuppException
        {
            super( protocol, host, port );
            this.owner = owner;
        }

        Link( HTTPConnection owner, String host, int port )
        {
            super( host, port );
            this.owner = owner;
        }
    }

    /**
     * The one authorization handler of HTTPClient 0.3-3: it hands each question to the handler
     * of the connection it arose on, or, for a connection without one, to the handler that was
     * installed before.
     */
    private static final class Dispatcher implements HTTPClient.AuthorizationHandler
    {
        private final HTTPClient.AuthorizationHandler before;

        Dispatcher( HTTPClient.AuthorizationHandler before )
        {
            this.before = before;
        }

        /**
         * @return the connection of the request if it has its own handler, else null
         */
        private static HTTPConnection owner( HTTPClient.RoRequest request )
        {
            HTTPClient.HTTPConnection connection = request.getConnection();
            if ( connection instanceof Link && ((Link) connection).owner.authHandler != null )
                return ((Link) connection).owner;
            return null;
        }

        private static RoRequest requestOn( HTTPConnection owner )
        {
            return () -> owner;
        }

        private static AuthorizationInfo ours( HTTPClient.AuthorizationInfo info )
        {
            return info == null ? null : new AuthorizationInfo( info );
        }

        private static HTTPClient.AuthorizationInfo served( AuthorizationInfo info )
        {
            return info == null ? null : info.served;
        }

        private static Response ours( HTTPClient.RoResponse response )
        {
            return response == null ? null : new Response( response );
        }

        public HTTPClient.AuthorizationInfo getAuthorization(
            HTTPClient.AuthorizationInfo challenge, HTTPClient.RoRequest request,
            HTTPClient.RoResponse response )
            throws HTTPClient.AuthSchemeNotImplException, IOException
        {
            HTTPConnection owner = owner( request );
            if ( owner == null )
                return before.getAuthorization( challenge, request, response );
            try {
                return served( owner.authHandler.getAuthorization( ours( challenge ),
                    requestOn( owner ), ours( response ) ) );
            } catch ( AuthSchemeNotImplException e ) {
                throw new HTTPClient.AuthSchemeNotImplException( e.getMessage() );
            }
        }

        public HTTPClient.AuthorizationInfo fixupAuthInfo( HTTPClient.AuthorizationInfo info,
            HTTPClient.RoRequest request, HTTPClient.AuthorizationInfo challenge,
            HTTPClient.RoResponse response )
            throws HTTPClient.AuthSchemeNotImplException, IOException
        {
            HTTPConnection owner = owner( request );
            if ( owner == null )
                return before.fixupAuthInfo( info, request, challenge, response );
            try {
                return served( owner.authHandler.fixupAuthInfo( ours( info ), requestOn( owner ),
                    ours( challenge ), ours( response ) ) );
            } catch ( AuthSchemeNotImplException e ) {
                throw new HTTPClient.AuthSchemeNotImplException( e.getMessage() );
            }
        }

        public void handleAuthHeaders( HTTPClient.Response response, HTTPClient.RoRequest request,
            HTTPClient.AuthorizationInfo previous, HTTPClient.AuthorizationInfo previousProxy )
            throws IOException
        {
            HTTPConnection owner = owner( request );
            if ( owner == null )
                before.handleAuthHeaders( response, request, previous, previousProxy );
            else
                owner.authHandler.handleAuthHeaders( ours( response ), requestOn( owner ),
                    ours( previous ), ours( previousProxy ) );
        }

        public void handleAuthTrailers( HTTPClient.Response response, HTTPClient.RoRequest request,
            HTTPClient.AuthorizationInfo previous, HTTPClient.AuthorizationInfo previousProxy )
            throws IOException
        {
            HTTPConnection owner = owner( request );
            if ( owner == null )
                before.handleAuthTrailers( response, request, previous, previousProxy );
            else
                owner.authHandler.handleAuthTrailers( ours( response ), requestOn( owner ),
                    ours( previous ), ours( previousProxy ) );
        }
    }
}
