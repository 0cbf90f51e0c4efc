package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.CrossReferenceSearchTopic;
import com.brivaren.xpa.search.StandardSearchTopic;

import java.io.IOException;

/**
 * Represents a cross-reference topic, created using Brivaren's
 * Topic Sets feature.  For a generic topic, see the
 * {@link Topic} interface.
 */
public final class CrossReferenceTopic extends Topic 
    implements CrossReferenceSearchTopic
{
    /**
     * Holds only the target's ID, which is resolved again on every getCrossReference call.
     */
    String xref;
    
    // Note: this constructor is package-private
    CrossReferenceTopic(BrivarenServer server, String name, String id, String superTopic, String xref) {
        super(server, name, id, superTopic);
        this.xref = xref;
    }

    String getCrossReferenceID() {
        return xref;
    }
    
    /**
     * Get the topic to which this topic cross-references.
     * 
     * @return the cross-referenced {@link StandardSearchTopic}, or null
     *  on I/O error.
     */
    public StandardSearchTopic getCrossReference() {
        try {
            // Each call asks the server again. If the ID names a topic that is not a
            // StandardSearchTopic, the cast throws ClassCastException.
            return (StandardSearchTopic)getServer().getSearchTopic(xref);
        } catch (IOException e) {
            // An I/O failure is reported as null, not thrown.
            return null;
        }
    }

    public TopicAdmin admin(ServerAdmin sa) {
        // Each call builds a new admin bound to this topic and the given ServerAdmin.
        return new CrossReferenceAdmin(this, getServer(), sa);
    }
    
    /**
     * Returns a human-readable representation of this object, including
     * type and contents.
     *
     * @return a human-readable representation of this object
     */
    public String toString() {
        StringBuffer sb;

        sb = new StringBuffer(128);
        sb.append("CrossReferenceTopic[");
        sb.append("id=");
        sb.append(getID());
        sb.append(" name=");
        Util.appendRepr(sb, getName());
        sb.append(" crossReference=");
        sb.append(xref);
        sb.append("]");
        return sb.toString();
    }
                    
}
