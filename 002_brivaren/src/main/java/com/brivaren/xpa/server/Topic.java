/*
 * Base for server topics, holding the server, name, ID and parent ID. Equality uses only the
 * concrete class and ID, and the hash is computed lazily and cached. The parent topic is looked up
 * from the server each time it is asked for.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.SearchTopic;
import com.brivaren.xpa.search.StandardSearchTopic;

import java.io.IOException;

/**
 *  A topic object on an Brivaren server.
 **/

public abstract class Topic implements SearchTopic
{

  Topic(BrivarenServer server, String name, String id, String superTopic)
  {
    this.server = server;
    this.name = name;
    this.id = id;
    this.superTopic = superTopic;
  }


  BrivarenServer getServer() {
    return server;
  }


  public String getID() {
    return id;
  }


  public String getName() {
    return name;
  }


  String getSuperTopicID() {
    return superTopic;
  }


  /**
   * Each call fetches the parent by ID from the server and casts it; IOException yields null.
   */
  public StandardSearchTopic getSuperTopic() {
    try {
      return (StandardSearchTopic) server.getSearchTopic(superTopic);
    } catch (IOException ioe) {
      return null;
    }
  }


  /**
   * Objects of different concrete classes are never equal even with the same ID; name and parent
   * are ignored.
   */
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null)
      return false;
    if (this.getClass() != o.getClass())
      return false;
    final Topic t = (Topic) o;
    if (! id.equals(t.id))
      return false;
    return true;
  }


  /**
   * Zero means not yet computed, so a hash that truly works out to 0 is recomputed on each call;
   * the transient field is recomputed after deserialization.
   */
  public int hashCode() {
    int hc = this.hashCode;
    if (hc == 0) {
      hc = getClass().hashCode();
      hc = (hc << 1) ^ id.hashCode();
      this.hashCode = hc;
    }
    return hc;
  }


  public TopicAdmin admin(ServerAdmin admin) {
    return new TopicAdmin(this, server, admin);
  }


  public String toString() {
    StringBuffer sb = new StringBuffer(64);
    sb.append("Topic[");
    sb.append("id=");
    sb.append(id);
    sb.append(" name=");
    Util.appendRepr(sb, name);
    sb.append("]");
    return sb.toString();
  }


  /**
   * Package-visible so admins can update name and parent after server changes.
   */
  BrivarenServer server;
  String name;
  String id;
  String superTopic;

  private transient int hashCode;

}
