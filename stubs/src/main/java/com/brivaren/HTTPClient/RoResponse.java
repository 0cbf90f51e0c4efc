// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * The response that carried the challenge an authorization handler is asked about.
 */
public interface RoResponse
{
}
