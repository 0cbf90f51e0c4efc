package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Map;

/**
 * A {@link ResultScorer} that passes an object through to 
 * another base scorer, applying a multiplier to the results
 * based on the result's collection.
 * <p>Note: getReadAhead on objects of this type returns the
 * fixed value set by {@link #setReadAhead} (15 by default).</p> 
 */
public class WeightedResultScorer implements ResultScorer {

    /**
     * Consulted on every score call and never copied, so changes to the map show up in later
     * scores.
     */
    private ResultScorer baseScorer;
    private Map weights;
    private int readAhead = 15;
    
    /**
     * Construct a new WeightedResultScorer object.
     * 
     * @param baseScorer object to which the work is done.
     *  The other scorer is required to return a value
     *  between 0 and 1, or the final result is undefined
     *  (the final scaled result is clamped into the range [0,1]).
     * @param weights map of the form Map[Collection, Float].
     *  This map is retained in this object, and must not
     *  be modified while this object is in use.  If a
     *  search result does not appear in the map, it is
     *  assumed to have a weight of 1.0 (i.e. there is no
     *  change to the score provided by the base scorer.)
     */
    public WeightedResultScorer(ResultScorer baseScorer, Map weights) {
        if ( baseScorer == null ) {
            throw new IllegalArgumentException("null baseScorer");
        }
        if ( weights == null ) {
            throw new IllegalArgumentException("null weights");
        }
        this.baseScorer = baseScorer;
        this.weights = weights;
    }

    /**
     * Returns the weighted score.  Multiples the base score from the
     * baseScorer by the weight associated with the result's
     * search collection.
     *  
     * @param r the {@link SearchResult} to be scored.
     * @param l context of the search (i.e. the SearchResultList 
     *  from which the result came).
     * @return the weighted score, from 0 to 1.  If the base
     *  scorer returns a value less than zero (which it should 
     *  not), zero is returned.
     * @throws IOException on I/O error 
     */
    public float score(SearchResult r, SearchResultList l) 
        throws IOException 
    {
        float weight;
        Object val;
        
        // A collection missing from the map, or mapped to a value that is not a Float (a Double,
        // say), gets weight 1 and keeps the base score.
        val = weights.get(r.getSearchCollection());
        if ( val != null && val instanceof Float ) {
            weight = ((Float)val).floatValue();
        }
        else {
            weight = 1f;
        }

        float score = weight * baseScorer.score(r, l);
        // The clamp applies after weighting. For example, weight 2.0 and base 0.7 give 1.4,
        // returned as 1.0, and any negative product is returned as 0.
        return (float)Math.min(Math.max(score, 0d), 1d);
    }
    
    /**
     * Returns the number of elements this object requires to be
     * looked ahead when calculating the score for element N+M
     * (where element N has already been scored).  M is returned
     * by this method.
     * <p>The default value is 15.</p>
     *
     * @param l the {@link SearchResultList} being broken up
     *  for display.
     * @return M.
     */
    public int getReadAhead(SearchResultList l) {
        // The same value is returned for every list; l is not consulted.
        return readAhead;
    }

    /**
     * Overrides the behavior of {@link #getReadAhead}, causing
     * it to return the specified value.
     * 
     * @param readAhead the number of elements to read ahead.
     */
    public void setReadAhead(int readAhead) {
        // Zero or negative values are rejected, and the field starts at 15, so getReadAhead always
        // returns a positive count.
        if ( readAhead <= 0 ) {
            throw new IllegalArgumentException("readAhead must be positive");
        }
        this.readAhead = readAhead;
    }
}
