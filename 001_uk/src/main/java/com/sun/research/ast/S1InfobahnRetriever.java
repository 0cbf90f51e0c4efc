package com.sun.research.ast;

/**
 * Produces annotations derived from company intranet (infobahn) by searching
 * via SOIF.
 *
 */
public class S1InfobahnRetriever extends SunSearchRetriever {

    /** {@inheritDoc} */
    public void init() {
        super.init();
        rdmServer = "http://rdm.example:8082/portal/search";
        db = "sunwebmain";
        // getSearchResult drops a top result that scores below 60.
        score_threshold = 60;
    }

    /** {@inheritDoc} */
    protected String tweakTerm(String term) {
        StringBuffer termBuffer = new StringBuffer();
        // Matches the term in titles, and only URLs containing "infobahn".
        termBuffer.append("(title <contains> (");
        termBuffer.append(term);
        termBuffer.append(")) <and> <if> (url <contains> infobahn)");
        return termBuffer.toString();
    }

}
