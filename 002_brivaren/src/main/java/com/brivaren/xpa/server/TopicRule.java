package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.util.Collection;
import java.util.Iterator;

/**
 * A <code>TopicRule</code> represents the logic that is used by an 
 * brivaren server to automatically assign search topics during spidering 
 * collections. 
 * <p>
 * A <code>TopicRule</code> does not have an ID and should not be considered 
 * as a server object; it has no <code>getValue()</code> or
 * <code>admin()</code> methods.
 */
public class TopicRule {
    private Collection required;
    private Collection excluded;
    
    /**
     * Both collections are stored and returned as given, with no copy or null check. toString
     * expects both to be non-null and to hold only Strings.
     */
    public TopicRule(Collection required, Collection excluded) {
        this.required = required;
        this.excluded = excluded;
    }
    
    /**
     * Returns the list of required words.
     */
    public Collection getRequired() {
        return required;
    }
    
    /**
     * Returns the list of excluded words.
     */
    public Collection getExcluded() {
        return excluded;
    }
    
    /**
     * Returns a string representation of this object's value.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("TopicRule[required=[");
        {
            // The first flag puts ", " between terms but not before the first, giving required=[a,
            // b] with each term in repr form. An empty collection prints [].
            Iterator i = required.iterator();
            boolean first = true;
            while (i.hasNext()) {
                String term = (String) i.next();
                if (first == false)
                    sb.append(", ");
                else
                    first = false;
                Util.appendRepr(sb, term);
            }
        }
        sb.append("] excluded=[");
        {
            Iterator i = excluded.iterator();
            boolean first = true;
            while (i.hasNext()) {
                String term = (String) i.next();
                if (first == false)
                    sb.append(", ");
                else
                    first = false;
                Util.appendRepr(sb, term);
            }
        }
        sb.append("]]");
        return sb.toString();
    }
}
