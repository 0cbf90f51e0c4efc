/*
 * Administers one standard topic by sending changes through a ServerAdmin. Setters for blurb,
 * keywords and URLs take the updated Topic the server returns and copy the matching field into the
 * cached StandardTopic, so later getters on that topic show the server's value. Language and rules
 * are read and written on the server each time and never cached on the topic.
 */
package com.brivaren.xpa.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  A standard admin provides access to administration of a standard search
 *  topic.  Objects of this class are created from the admin method of
 *  StandardTopic.
 **/

public final class StandardAdmin extends TopicAdmin
{

  /** Package access for StandardTopic **/
  StandardAdmin(StandardTopic topic, BrivarenServer server,
                ServerAdmin admin) {
    super(topic, server, admin);
  }


  public void setBlurb(String blurb) throws IOException {
    // The returned topic reflects the server's stored value, which is copied back instead of the
    // argument.
    final Topic t1 = admin.setValue(topic, "blurb", blurb);
    ((StandardTopic) topic).blurb = ((StandardTopic) t1).blurb;
  }


  public void setKeywords(String keywords) throws IOException {
    final Topic t1 = admin.setValue(topic, "keywords", keywords);
    ((StandardTopic) topic).keywords = ((StandardTopic) t1).keywords;
  }


  public void setURLs(Map map) throws IOException {
    // URLs are converted by ServerAdmin into an encodable form before sending.
    final Topic t1 = admin.setValue(topic, "urls", admin.encodableURLs(map));
    ((StandardTopic) topic).urls = ((StandardTopic) t1).urls;
  }


  public String getLanguage() throws IOException {
    // Fetched from the server on every call; there is no cached language on the topic.
    return (String) admin.getValue(topic, "lang");
  }


  public void setLanguage(String language) throws IOException {
    // The server's result is discarded, since StandardTopic keeps no language field to refresh.
    admin.setValue(topic, "lang", language);
  }


  /**
   * Each server tuple is (all, none) collections, wrapped into a TopicRule in the same order; an
   * empty server collection gives an empty list.
   */
  public Collection getRules() throws IOException {
    final Collection coll = (Collection) admin.getValue(topic, "rules");
    final Iterator it = coll.iterator();
    final List list = new ArrayList(coll.size());
    while (it.hasNext()) {
      final PythonTuple t = (PythonTuple) it.next();
      final Collection all = (Collection) t.get(0);
      final Collection none = (Collection) t.get(1);
      final TopicRule rule = new TopicRule(all, none);
      list.add(rule);
    }
    return list;
  }


  public void setRules(Collection rules) throws IOException {
    admin.setValue(topic, "rules", admin.encodableRules(rules));
  }


  /**
   * The super-topic pre-step runs before anything is sent; all seven values then go in one
   * setValues call, with "0" as the parent when there is no super topic.
   */
  public void update(String name,
                     StandardTopic superTopic,
                     String blurb,
                     Map urls,
                     String keywords,
                     String language,
                     Collection rules)
  throws IOException
  {
    this.setSuperTopic_pre(superTopic);
    PythonDictionary dict = new PythonDictionary(7);
    dict.put("name", name);
    dict.put("parent", superTopic == null ? "0" : superTopic.getID());
    dict.put("blurb", blurb);
    dict.put("urls", admin.encodableURLs(urls));
    dict.put("keywords", keywords);
    dict.put("lang", language);
    dict.put("rules", admin.encodableRules(rules));
    final Topic t1 = admin.setValues(topic, dict);
    // Name, super topic, blurb, URLs and keywords are refreshed from the server's reply; language
    // and rules are not cached, so they need no copy.
    topic.name = t1.name;
    setSuperTopic_post(t1);
    ((StandardTopic) topic).blurb = ((StandardTopic) t1).blurb;
    ((StandardTopic) topic).urls = ((StandardTopic) t1).urls;
    ((StandardTopic) topic).keywords = ((StandardTopic) t1).keywords;
  }


  /**
   * Renders as an expression-like chain: server, getSearchTopic with the topic ID, then admin with
   * the ServerAdmin.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    sb.append("(StandardAdmin)");
    sb.append(server);
    sb.append(".getSearchTopic(\"");
    sb.append(topic.getID());
    sb.append("\").admin(");
    sb.append(admin);
    sb.append(')');
    return sb.toString();
  }

}
