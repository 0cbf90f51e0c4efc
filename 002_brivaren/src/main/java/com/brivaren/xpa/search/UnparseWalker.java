/*
 * Turns a Query tree back into query text, with one walk overload per query type, each returning a
 * String, and params and state passed along unchanged. Leaves print their word, phrase, URL, link
 * or topic, with the modifier character prefixed unless it is OPTIONAL. Composite queries walk
 * each sub-query and join the results: spaces within a sequence, a comma for a break, " | "
 * between filter parts and " || " between subset parts.
 */
package com.brivaren.xpa.search;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class UnparseWalker
    extends QueryWalker
{
    public UnparseWalker() { }
    
    protected final Object walk(WordQuery q, Object params, Object state)
    {
        String word = q.getWord();
        // An empty word would otherwise print nothing and vanish, so it is written as a pair of
        // double quotes.
        if (word.equals(""))
		    word = "\"\"";

        if (q.getModifier() == Query.OPTIONAL) {
            return word;
        }
        else {
            // The modifier character is prefixed directly to the word with no space between them.
            return ""+q.getModifier()+word;
        }
    }

    protected final Object walk(PhraseQuery q, Object params, Object state)
    {
        if (q.getModifier() == Query.OPTIONAL) {
            return q.getPhrase();
        }
        else {
            return ""+q.getModifier()+q.getPhrase();
        }
    }

    protected final Object walk(URLQuery q, Object params, Object state)
    {
        String term = "urlexact:"+q.getURL().toString();
        if (q.getModifier() == Query.OPTIONAL) {
            return term;
        }
        else {
            return ""+q.getModifier()+term;
        }
    }
    protected final Object walk(LinkQuery q, Object params, Object state)
    {
        String term = "linkexact:"+q.getURL().toString();
        if (q.getModifier() == Query.OPTIONAL) {
            return term;
        }
        else {
            return ""+q.getModifier()+term;
        }
    }
    protected final Object walk(TopicQuery q, Object params, Object state)
    {
        String term = "topic:"+q.getTopic().getID();
        if (q.getModifier() == Query.OPTIONAL) {
            return term;
        }
        else {
            return ""+q.getModifier()+term;
        }
    }
    
    protected final Object walk(DateRangeQuery q, Object params, Object state)
    {
        // A fixed pattern in UTC with Locale.US keeps the text independent of the default locale
        // and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = "";
        Date stDate = q.getStart();
	    if(stDate != null )
	        result = "after:"+format.format(stDate);
        // Either bound may be null: with both the result is "after:X before:Y", with one it is
        // that part alone, and with neither it is the empty string.
        Date endDate = q.getEnd(); 
        if (endDate != null) {
	        if (!result.equals(""))
	            result = result + " ";
            result = result + "before:"+format.format(endDate);
        }
        return result;
    }

    protected final Object walk(BreakQuery q, Object params, Object state)
    {
        return ",";
    }

    protected final Object walk(NullQuery q, Object params, Object state)
    {
        return "";
    }

    protected final Object walk(SequenceQuery q, Object params, Object state)
        throws QueryNotSupportedException
    {
        String result = "";
        String connect = "";

        Query[] subqueries = q.getSubQueries();
        for (int i = 0; i < subqueries.length; i++) {
            // A break resets the joiner, so no space goes before the comma while the next element
            // still gets one: a, break, b gives "a, b".
            if (subqueries[i] instanceof BreakQuery) {
                connect = "";
            }
            result = result + connect + walk(subqueries[i], params, state);
            connect = " ";
        }
        return result;
    }
    
    protected final Object walk(FilterQuery q, Object params, Object state)
        throws QueryNotSupportedException
    {
        String result = "";
        String connect = "";
        Query[] subqueries = q.getSubQueries();
        for (int i = 0; i < subqueries.length; i++) {
            // Each part goes through the general walk, so nested filters, subsets or sequences are
            // rendered recursively without any parentheses.
            result = result + connect + walk(subqueries[i], params, state);
            connect = " | ";
        }
        return result;
    }
    
    protected final Object walk(SubsetQuery q, Object params, Object state)
        throws QueryNotSupportedException
    {
        String result = "";
        String connect = "";
        Query[] subqueries = q.getSubQueries();
        for (int i = 0; i < subqueries.length; i++) {
            result = result + connect + walk(subqueries[i], params, state);
            connect = " || ";
        }
        return result;
    }
}
