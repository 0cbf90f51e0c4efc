package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

/**
 * Indicates that the {@link SearchResultList} should match those with
 * documents about the given {@link SearchTopic}.  <code>TopicQuery</code> has
 * an associated modifier and can be any of {@link Query#OPTIONAL},
 * {@link Query#REQUIRED} and {@link Query#EXCLUDED}.
 */
public class TopicQuery
    extends Query
{
    private SearchTopic topic;
    private char modifier;
    private transient int hashCode;
    
    /**
     * Constructs a {@link Query#OPTIONAL} <code>TOPIC:</code> query
     * for the given <code>topic</code>.
     *
     * @throws IllegalArgumentException if <code>topic</code> is null
     */
    public TopicQuery(SearchTopic topic) {
        this(topic, OPTIONAL);
    }
    
    /**
     * Constructs a <code>TOPIC:</code> query for the given
     * <code>topic</code> with the given <code>modifier</code>.
     *
     * @throws IllegalArgumentException if <code>topic</code> is null
     * @throws IllegalArgumentException if <code>modifier</code> is not one of
     * {@link Query#OPTIONAL},
     * {@link Query#REQUIRED} and {@link Query#EXCLUDED}
     */
    public TopicQuery(SearchTopic topic, char modifier) {
        if (topic == null) {
            throw new IllegalArgumentException("null topic");
        }
        if (modifier != REQUIRED && modifier != EXCLUDED && modifier != OPTIONAL) {
            throw new IllegalArgumentException("modifier");
        }
        this.topic = topic;
        this.modifier = modifier;
    }
    
    /** Returns the topic for this topic query. */
    public SearchTopic getTopic() { return topic; }
    /** Returns the modifier for this topic query. */
    public char getModifier() { return modifier; }
    
    /**
     * Compares this query to the specified object for equality.
     *
     * @return <code>true</code> if the objects have the same modifier
     * and are about the same topic, <code>false</code> otherwise
     */
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (getClass() != o.getClass()) { return false; }
        TopicQuery q = (TopicQuery)o;
        if (modifier != q.modifier) { return false; }
        if (!topic.equals(q.topic)) { return false; }
        return true;
    }
    
    /** Returns the hash code for this topic query. */
    public int hashCode() {
        int hashCode = this.hashCode;
        if (hashCode != 0) {
            return hashCode;
        }
        else {
            hashCode = getClass().hashCode();
            hashCode = (hashCode << 1) ^ (topic.hashCode());
            hashCode = (hashCode << 1) ^ (modifier);
            this.hashCode = hashCode;
            return hashCode;
        }
    }
    
    /** Returns the topic query's string representation. */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("TopicQuery(");
        Util.appendRepr(sb, topic.getID());
        if (modifier != OPTIONAL) {
            sb.append(',');
            switch (modifier) {
                case REQUIRED: sb.append("Query.REQUIRED"); break;
                case EXCLUDED: sb.append("Query.EXCLUDED"); break;
                case OPTIONAL: sb.append("Query.OPTIONAL"); break;
            }
        }
        sb.append(')');
        return sb.toString();
    }
}
