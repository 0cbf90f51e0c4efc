// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

import java.io.IOException;

/**
 * Thrown by an authorization handler that does not know the scheme of a challenge; HTTPClient
 * 0.3-3 then tries the next challenge. It is an IOException, like every failure of this package.
 */
public class AuthSchemeNotImplException extends IOException
{
}
