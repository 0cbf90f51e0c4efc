package com.brivaren.xpa.search;

import java.util.Collection;
import java.util.Map;

/**
 * A normal search topic in the topic hierarchy.
 *
 * @see SearchServer#getSearchTopic(String)
 * @see SearchTopic#getSuperTopic()
 */

public interface StandardSearchTopic extends SearchTopic {

	/**
	 * Get the blurb for this topic.
	 *
	 * @return  the blurb
	 */
	public String getBlurb();

	/**
	 * Get the keywords for this topic.
	 *
	 * @return  the keywords
	 */
	public String getKeywords();

	/**
	 * Get the map of URLs for this topic.
	 *
	 * @return  a Map of the URLs for this topic
	 */
	public Map getURLs();

	/**
	 * Get subtopics of this topic.
	 *
	 * @return  a Collection of subtopics
	 */
	public Collection getSubTopics();

}
