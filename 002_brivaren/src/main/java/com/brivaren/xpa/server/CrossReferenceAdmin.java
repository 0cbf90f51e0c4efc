package com.brivaren.xpa.server;

import java.io.IOException;

/**
 * Represents the administrative interface for controlling
 * information about a CrossReferenceTopic.  See {@link 
 * Topic} for a list of topic attributes (name, superTopic).  
 * In addition, administrative privileges enable a client to
 * call {@link #setCrossReference} to change the cross-referent
 * topic.
 */
public final class CrossReferenceAdmin extends TopicAdmin
{

    CrossReferenceAdmin(CrossReferenceTopic xrefTopic, BrivarenServer server, ServerAdmin admin) {
        super(xrefTopic, server, admin);
    }

    public void setCrossReference(StandardTopic crossReference)
        throws IOException
    {
        String xref;
        Topic ntopic;
        
        // A null cross-reference is sent as "0", the same convention update uses for a missing
        // parent.
        xref = crossReference == null ? "0" : crossReference.getID();
        // The xref is copied from the topic the server returns rather than the requested ID. The
        // cast throws ClassCastException if that topic is not a CrossReferenceTopic.
        ntopic = admin.setValue(topic, "xref", xref);
        ((CrossReferenceTopic)topic).xref = ((CrossReferenceTopic)ntopic).xref;
    }

    public void update(String name, StandardTopic superTopic, 
                       StandardTopic crossReference) 
        throws IOException
    {
        PythonDictionary values;
        Topic ntopic;
        String xref;
        
        // The _pre and _post calls bracket the single setValues request. _post gets the topic the
        // server returned.
        setSuperTopic_pre(superTopic);
        
        // Name, parent and xref go in one request, so all three change together.
        values = new PythonDictionary(7);
        values.put("name", name);
        values.put("parent", superTopic == null ? "0" : superTopic.getID());
        xref = crossReference == null ? "0" : crossReference.getID();
        values.put("xref", xref);
        
        ntopic = admin.setValues(topic, values);
        topic.name = ntopic.name;
        setSuperTopic_post(ntopic);
        ((CrossReferenceTopic)topic).xref = ((CrossReferenceTopic)ntopic).xref;
    }

    /**
     * Returns a debugging view of the CrossReferenceAdmin.
     */
    public String toString() {
        StringBuffer sb;
        sb = new StringBuffer(128);
        sb.append("(CrossReferenceAdmin)");
        sb.append(server);
        sb.append(".getSearchTopic(\"");
        sb.append(topic.getID());
        sb.append("\").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }

}
