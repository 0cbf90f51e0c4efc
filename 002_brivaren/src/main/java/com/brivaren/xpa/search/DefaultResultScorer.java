package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Scores a result from per-term tf and df weights plus the result's quality, clamped to [0,1].
 */
final class DefaultResultScorer implements ResultScorer {
    public float score( SearchResult searchResult, SearchResultList resultList )
            throws IOException {
        // collection size clamped to 1000 <= ndocs <= 1,000,000
        double ndocs = Math.min(Math.max(resultList.getDocCount(),1000),
            1000000);
        
        double score = 0;
        Map termDFs = resultList.getTermDFs();
        Iterator it = searchResult.getTermTFs().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            
            String term = (String)e.getKey();
            Integer termTF = (Integer)e.getValue();
            if (termTF == null) {
                continue;
            }
            
            Integer termDF = (Integer)termDFs.get(term);
            if (termDF == null) {
                // A term with no document frequency uses the result count as its df.
                termDF = new Integer(resultList.getResultCount());
            }
            
            // within document occurrence value
            double tf = Math.max(termTF.doubleValue(), 1);
            
            // rarity of term clamped to: 1 <= df <= ndocs
            double df = Math.min(Math.max(termDF.doubleValue(),1),ndocs);
            
            // Adds (1+ln tf)(1+ln(ndocs/df)) per term. For tf 1, ndocs 1000 and df 10: 1 × (1+ln
            // 100) ≈ 5.6.
            score += (1+Math.log(tf)) * ( 1+Math.log(ndocs/df) );
        }
        
        // normalize by clamped size of collection
        score /= (1+Math.log(ndocs));
        
        // normalize by document size, at least 64K
        score /= (1+Math.log(Math.max(searchResult.getSize(),(64*1024))));
            
        // dampen by the number of terms in the query
        if (termDFs.size() != 0) {
            // Divides by the fourth root of the term count, e.g. 16 terms divide by 2.
            score /= Math.pow(termDFs.size(),0.25);
        }
            
        // weight term score and add result quality
        score *= 3;
        score += searchResult.getQuality();
        
        // Clamped to the range 0 to 1.
        return (float)Math.min(Math.max(score, 0),1);
    }
        
    public int getReadAhead(SearchResultList resultList) {
        // A fixed read-ahead of 15, regardless of the list.
        return 15;
    }
}
