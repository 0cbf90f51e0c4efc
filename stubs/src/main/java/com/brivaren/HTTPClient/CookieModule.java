// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * Names the cookie module of HTTPClient 0.3-3 to {@link HTTPConnection#removeModule}.
 */
public class CookieModule
{
}
