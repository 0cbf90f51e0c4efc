/*
 * Stands in for com.google.soap.search.GoogleSearchFault of the Google Web APIs client, which
 * cannot be had here: any failure of a search. Written from the calls the resource service makes.
 */
package com.google.soap.search;

/**
 * A search that failed: the service's SOAP fault, or a failure to reach it or read its reply.
 */
public class GoogleSearchFault extends Exception {

    GoogleSearchFault(String message) {
        super(message);
    }

    GoogleSearchFault(String message, Throwable cause) {
        super(message, cause);
    }
}
