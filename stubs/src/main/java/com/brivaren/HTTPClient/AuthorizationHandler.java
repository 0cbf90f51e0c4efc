// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;

/**
 * Supplies credentials for the challenges met on a connection; see
 * {@link HTTPConnection#setAuthHandler}.
 */
public interface AuthorizationHandler
{
    /**
     * @param challenge the scheme, realm, host and port asked for
     * @return the credentials to send, or null for none
     */
    AuthorizationInfo getAuthorization( AuthorizationInfo challenge, RoRequest request,
        RoResponse response )
        throws AuthSchemeNotImplException, IOException;

    /**
     * Called before stored credentials are sent again.
     *
     * @return the credentials to send
     */
    AuthorizationInfo fixupAuthInfo( AuthorizationInfo info, RoRequest request,
        AuthorizationInfo challenge, RoResponse response )
        throws AuthSchemeNotImplException, IOException;

    void handleAuthHeaders( Response response, RoRequest request, AuthorizationInfo previous,
        AuthorizationInfo previousProxy )
        throws IOException;

    void handleAuthTrailers( Response response, RoRequest request, AuthorizationInfo previous,
        AuthorizationInfo previousProxy )
        throws IOException;
}
