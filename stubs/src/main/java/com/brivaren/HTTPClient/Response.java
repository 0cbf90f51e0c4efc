// Stands in for the repackaged HTTP client (package com.brivaren.HTTPClient); hands on to
// HTTPClient 0.3-3 (package HTTPClient).
package com.brivaren.HTTPClient;

/**
 * The response whose headers or trailers an authorization handler is shown.
 */
public final class Response implements RoResponse
{
    /** The response of HTTPClient 0.3-3 this one stands for. */
    final HTTPClient.RoResponse served;

    Response( HTTPClient.RoResponse served )
    {
        this.served = served;
    }
}
