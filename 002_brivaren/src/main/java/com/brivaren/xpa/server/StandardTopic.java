/*
 * Represents a standard topic with blurb, keywords and a URL map captured when it was built.
 * StandardAdmin writes the package-visible fields after server updates, and sub-topics are fetched
 * from the server on each request.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.StandardSearchTopic;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 *  A standard topic object on an Brivaren server.
 **/ 

public final class StandardTopic extends Topic
                                 implements StandardSearchTopic
{

  StandardTopic(
                  BrivarenServer server,
                  String name,
                  String id,
                  String superTopic,
                  String blurb,
                  String keywords,
                  Map urls)
  {
    super(server, name, id, superTopic);
    this.blurb = blurb;
    this.keywords = keywords;
    this.urls = urls;
  }


  public String getBlurb() {
    return blurb;
  }


  public String getKeywords() {
    return keywords;
  }


  public Map getURLs() {
    return urls;
  }


  /**
   * Queries the server on every call; an IOException yields null, which callers must tell apart
   * from an empty collection.
   */
  public Collection getSubTopics() {
    try {
      return getServer().getSubTopics(getID());
    } catch (IOException ioe) {
      return null;
    }
  }


  /**
   * Returns a StandardAdmin so callers can change blurb, keywords, URLs, language and rules.
   */
  public TopicAdmin admin(ServerAdmin admin)
  {
    return new StandardAdmin(this, server, admin);
  }


  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    sb.append("StandardTopic[");
    sb.append("id=");
    sb.append(getID());
    sb.append(" name=");
    Util.appendRepr(sb, getName());
    sb.append("]");
    return sb.toString();
  }


  /**
   * Package-visible so StandardAdmin can refresh them from the server's reply.
   */
  String blurb;
  String keywords;
  Map urls;

}
