package com.brivaren.xpa.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Edits one topic on behalf of an admin identity. Each change goes to the server through admin
 * first, and then the server's cached topic maps are updated to match.
 */
public class TopicAdmin {
    Topic topic;
    BrivarenServer server;
    ServerAdmin admin;

    TopicAdmin(Topic topic, BrivarenServer server, ServerAdmin admin) {
        this.topic = topic;
        this.server = server;
        this.admin = admin;
    }

    /**
     * Sets the name of the topic to the specified value.
     */
    public void setName(String name) throws IOException {
        Topic ntopic = admin.setValue(topic, "name", name);
        topic.name = ntopic.name;
    }

    /**
     * Checks whether the superTopic passed is a loop.
     * @throws IOException if the superTopic would create a loop
     */
    void setSuperTopic_pre(StandardTopic superTopic) throws IOException {
        // Walks up from the proposed super topic to the root, which has ID "0" or a null parent.
        // If this topic is met on the way, the move would create a cycle.
        for (StandardTopic t = superTopic
            ; t != null && !t.getID().equals("0")
            ; t = (StandardTopic) t.getSuperTopic()
        ) {
            if (topic.equals(t))
                throw new IOException("superTopic loop");
        }
    }

    /**
     * Updates the cache such that the topic's superTopic is changed.
     */
    void setSuperTopic_post(Topic ntopic) {
        // The old parent is read before the overwrite on the next line. Reversing the order would
        // lose the list the topic must be removed from.
        String id = topic.id;
        String nid = ntopic.superTopic;
        String oid = topic.superTopic;
        topic.superTopic = nid;
        // Copy-on-write: new maps and lists replace server.subTopics and are never edited in
        // place, so readers of the old map keep a consistent snapshot. The cache is only touched
        // if the topic is still loaded.
        synchronized (server) {
            Topic topic = (Topic) server.topics.get(id);
            if (topic != null) {
                Map nsub = new HashMap(server.subTopics);
                if (oid != null) {
                    Collection c = (Collection) nsub.get(oid);
                    if (c != null) {
                        for (Iterator cIterator = c.iterator(); cIterator.hasNext();) {
                            Topic t = (Topic) cIterator.next();
                            if (t.getID().equals(id)) {
                                // Stored child lists are unmodifiable, so a copy is edited
                                // instead.
                                c = new ArrayList(c);
                                c.remove(t);
                                nsub.put(oid, Collections.unmodifiableCollection(c));
                                break;
                            }
                        }
                    }
                }
                if (nid != null) {
                    Collection c = (Collection) nsub.get(nid);
                    if (c != null)
                        c = new ArrayList(c);
                    else
                        c = new ArrayList(1);
                    c.remove(topic);
                    // This adds the instance held in server.topics, which the local variable
                    // shadows, not the field.
                    c.add(topic);
                    nsub.put(nid, Collections.unmodifiableCollection(c));
                }
                server.subTopics = Collections.unmodifiableMap(nsub);
            }
        }
    }

    /**
     * Sets the superTopic of the topic to the specified value.
     * If the specified superTopic is null the effect will be to 
     * make this topic become a top-level topic with no superTopic.
     * Care should be taken to avoid making this topic's superTopic 
     * be itself or any other topic of which this topic is a 
     * ancestor.
     */
    public void setSuperTopic(StandardTopic superTopic) throws IOException {
        // The cycle check runs before anything is sent, so a rejected move never reaches the
        // server.
        setSuperTopic_pre(superTopic);
        // A null super topic is sent as "0", the same root ID the cycle walk stops at.
        String parent = superTopic == null ? "0" : superTopic.getID();
        Topic ntopic = admin.setValue(topic, "parent", parent);
        setSuperTopic_post(ntopic);
    }

    /**
     * Destroys the topic administered by this <code>TopicAdmin</code> object.
     */
    public void destroy() throws IOException {
        String path = "/admin/api/deletetopic.spy";
        String id = topic.getID();
        StringBuffer sb = new StringBuffer(32);
        sb.append("charset=utf-8");
        sb.append("&id=");
        sb.append(id);
        String content = sb.toString();
        server.ensureTopicsLoaded();
        PythonTuple tuple = (PythonTuple)admin.POST1(path, content);
        // The server sends seconds and the cache keeps milliseconds, so 1200 becomes 1200000.
        long ostamp = ((Number) tuple.get(0)).intValue() * 1000L;
        long nstamp = ((Number) tuple.get(1)).intValue() * 1000L;
        synchronized (server) {
            Topic topic = (Topic) server.topics.get(id);
            if (topic != null) {
                // The stamp only advances if the cache was at the server's pre-delete stamp.
                // Otherwise it is left as it was.
                if (server.topicsTimestamp == ostamp)
                    server.topicsTimestamp = nstamp;
                Map ntop = new HashMap(server.topics);
                ntop.remove(id);
                server.topics = Collections.unmodifiableMap(ntop);
                Map nsub = new HashMap(server.subTopics);
                // This drops the deleted topic's own child list, then takes it out of whichever
                // parent list holds it.
                nsub.remove(id);
                for (Iterator nsubIterator = nsub.entrySet().iterator(); nsubIterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) nsubIterator.next();
                    Collection c = (Collection) entry.getValue();
                    for (Iterator cIterator = c.iterator(); cIterator.hasNext();) {
                        Topic t = (Topic) cIterator.next();
                        if (t.getID().equals(id)) {
                            c = new ArrayList(c);
                            c.remove(t);
                            entry.setValue(Collections.unmodifiableCollection(c));
                            break;
                        }
                    }
                }
                server.subTopics = Collections.unmodifiableMap(nsub);
            }
        }
    }

    /**
     * Returns a string representation of this <code>TopicAdmin</code> 
     * object's value.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(TopicAdmin)(");
        sb.append(server);
        sb.append(".getSearchTopic(\"");
        sb.append(topic.getID());
        sb.append("\").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
