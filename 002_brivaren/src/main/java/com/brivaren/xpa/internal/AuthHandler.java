/*
 * Stores username and password pairs keyed by protocol, host, port and realm, and answers
 * authorization challenges from them. addAuthorization fills the map, and getAuthorization later
 * looks up the challenge's key to build either a Basic credential string or a SOCKS5 name/value
 * pair. A missing entry or any other scheme yields null. Map access in clone, getAuthorization and
 * addAuthorization is synchronized on the handler, while fixupAuthInfo returns its input unchanged
 * and the header and trailer hooks do nothing.
 */
package com.brivaren.xpa.internal;

import com.brivaren.HTTPClient.AuthSchemeNotImplException;
import com.brivaren.HTTPClient.AuthorizationHandler;
import com.brivaren.HTTPClient.AuthorizationInfo;
import com.brivaren.HTTPClient.Codecs;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.HTTPClient.Response;
import com.brivaren.HTTPClient.RoRequest;
import com.brivaren.HTTPClient.RoResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 *	An AuthorizationHandler which uses an in-memory hash map to hold
 *	credentials.
 */
public final class AuthHandler
    implements AuthorizationHandler, Cloneable, Serializable
{
    /**
     * Maps each Key to the Val holding its credentials; entries are only ever added or replaced,
     * never removed.
     */
    private HashMap		authMap = new HashMap();

    synchronized public Object clone()
	throws CloneNotSupportedException
    {
	AuthHandler clone = (AuthHandler) super.clone();
	// Gives the clone its own map so later additions to one handler do not show up in the other;
	// the Key and Val objects themselves are shared.
	clone.authMap = (HashMap) this.authMap.clone();
	return clone;
    }

    /**
     * Two keys match only when all four fields are equal; a null protocol, host or realm makes
     * equals and hashCode throw NullPointerException.
     */
    private static final class Key
    {
	private String			protocol;
	private String			host;
	private int			port;
	private String			realm;
	/**
	 * Caches the computed hash, with 0 meaning not yet computed, so a key whose hash really is 0
	 * is recomputed on every call.
	 */
	private transient int		hashCode;

	Key( String protocol, String host, int port, String realm )
	{
	    this.protocol = protocol;
	    this.host = host;
	    this.port = port;
	    this.realm = realm;
	}

	String getProtocol()
	{
	    return protocol;
	}

	String getHost()
	{
	    return host;
	}

	int getPort()
	{
	    return port;
	}

	String getRealm()
	{
	    return realm;
	}

	public boolean equals( Object obj )
	{
	    if ( this == obj ) return true;
	    if ( obj == null ) return false;
	    if ( this.getClass() != obj.getClass() ) return false;
	    Key that = (Key) obj;
	    if ( this.port != that.port ) return false;
	    if ( !this.host.equals( that.host ) ) return false;
	    if ( !this.realm.equals( that.realm ) ) return false;
	    if ( !this.protocol.equals( that.protocol ) ) return false;
	    return true;
	}

	public int hashCode()
	{
	    int hash = this.hashCode;
	    if ( hash != 0 )
		return hash;
	    hash = this.getClass().hashCode();
	    // Each step shifts the running hash left one bit and ORs in the next field, so port 80
	    // sets the bits of 80 in the low end before the realm's hash is mixed in.
	    hash = (hash << 1) | this.protocol.hashCode();
	    hash = (hash << 1) | this.host.hashCode();
	    hash = (hash << 1) | this.port;
	    hash = (hash << 1) | this.realm.hashCode();
	    this.hashCode = hash;
	    return hash;
	}

	public String toString()
	{
	    StringBuffer buf = new StringBuffer(128);
	    buf.append( "AuthHandler$Key[" );
	    buf.append( "protocol=" ); buf.append( this.protocol );
	    buf.append( " host=" ); buf.append( this.host );
	    buf.append( " port=" ); buf.append( this.port );
	    buf.append( " realm=" ); buf.append( this.realm );
	    buf.append( ']' );
	    return buf.toString();
	}
    }

    private static final class Val
    {
	private String		username;
	private String		password;

	Val( String username, String password )
	{
	    this.username = username;
	    this.password = password;
	}

	String getUsername()
	{
	    return username;
	}

	String getPassword()
	{
	    return password;
	}

	public String toString()
	{
	    StringBuffer buf = new StringBuffer(64);
	    buf.append( "AuthHandler$Val[" );
	    buf.append( "username=" ); buf.append( this.username );
	    buf.append( " password=" ); buf.append( this.password );
	    buf.append( ']' );
	    return buf.toString();
	}
    }

    synchronized public AuthorizationInfo getAuthorization(
	AuthorizationInfo challenge,
	RoRequest	  req,
	RoResponse	  resp )
	throws AuthSchemeNotImplException
    {
	// The protocol comes from the request's connection rather than the challenge, so http and
	// https credentials for the same host, port and realm are separate entries.
	String	prot = req.getConnection().getProtocol();
	String	host = challenge.getHost();
	int	port = challenge.getPort();
	String	scheme = challenge.getScheme();
	String	realm = challenge.getRealm();

	Key key = new Key( prot, host, port, realm );
	Val val = (Val) this.authMap.get( key );
	if ( val == null )
	    return null;

	String username = val.getUsername();
	String password = val.getPassword();

	// Basic authentication: base64 of "username:password"
	if ( scheme.equalsIgnoreCase( "Basic" ) ) {
	    // For example, user "u" with password "p" gives the base64 encoding of "u:p".
	    String cookie = Codecs.base64Encode(username + ":" + password);
	    return new AuthorizationInfo( host, port, scheme, realm, cookie );
	}

	// SOCKS5 username/password authentication: the credentials are
	// handed back as a single name/value pair.
	if ( scheme.equalsIgnoreCase("SOCKS5") ) {
	    NVPair[] arr = new NVPair[1];
	    // The username becomes the pair's name and the password its value.
	    arr[0] = new NVPair(username, password);
	    return new AuthorizationInfo( host, port, scheme, realm, arr, null );
	} 

	// Other schemes, such as Digest, get no answer even when credentials are stored for the key.
	return null;
    }

    public AuthorizationInfo fixupAuthInfo(
	AuthorizationInfo info,
	RoRequest	  req,
	AuthorizationInfo orig_challenge,
	RoResponse	  resp )
	throws AuthSchemeNotImplException
    {
	// nothing to change
	return info;
    }

    public void handleAuthHeaders(
	Response	resp,
	RoRequest	req,
	AuthorizationInfo prev_resp,
	AuthorizationInfo prev_resp_prxy )
	throws IOException
    {
    }

    public void handleAuthTrailers(
	Response	resp,
	RoRequest	req,
	AuthorizationInfo prev_resp,
	AuthorizationInfo prev_resp_prxy )
	throws IOException
    {
    }

    synchronized public void addAuthorization( String protocol, String host,
	int port, String realm, String username, String password )
    {
	Key key = new Key( protocol, host, port, realm );
	Val val = new Val( username, password );
	// A second call with the same protocol, host, port and realm replaces the earlier credentials.
	this.authMap.put( key, val );
    }
}
