/*
 * Points the SOIF search at its own server and database with a score threshold of 10, and wraps
 * each term as a title match, so "java" becomes "(title <contains> (java))".
 */
package com.sun.research.ast;

/**
 * Produces annotations derived from Sun collection searches done
 * via SOIF.
 */
public class S1TopSiteRetriever extends SunSearchRetriever {

    public void init() {
        super.init();
        rdmServer = "http://rdm.example:8081/portal/search";
        db = "sunwebtop";
        score_threshold = 10;
    }

    protected String tweakTerm(String term) {
        StringBuffer termBuffer = new StringBuffer();
        termBuffer.append("(title <contains> (");
        termBuffer.append(term);
        termBuffer.append("))");
        return termBuffer.toString();
    }
}
