package com.brivaren.xpa.search;

/**
 * A topic in the topic hierarchy.
 *
 * @see SearchServer#getSearchTopic(String)
 */
public interface SearchTopic {

	/**
	 * Get the unique ID for this topic.
	 *
	 * @return  the topic ID
	 */
	public String getID();

	/**
	 * Get the name for this topic.
	 *
	 * @return  the topic name
	 */
	public String getName();

	/**
	 * Get the parent topic for this topic.
	 *
	 * @return  the parent topic
	 */
	public StandardSearchTopic getSuperTopic();

}
