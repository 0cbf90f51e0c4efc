// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * Names the module of HTTPClient 0.3-3 that follows redirects to
 * {@link HTTPConnection#removeModule}; without it a 301 or 302 reaches the caller as it is.
 */
public class RedirectionModule
{
}
