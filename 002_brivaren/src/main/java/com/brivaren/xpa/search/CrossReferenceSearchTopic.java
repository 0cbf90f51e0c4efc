/*
 * Declares a search topic that can also return a StandardSearchTopic as its cross-reference.
 */
package com.brivaren.xpa.search;

public interface CrossReferenceSearchTopic extends SearchTopic {
    public StandardSearchTopic getCrossReference();
}
