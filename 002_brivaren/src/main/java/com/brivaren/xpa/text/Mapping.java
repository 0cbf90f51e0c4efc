package com.brivaren.xpa.text;

/**
 * Maps a term to one or more forms; PorterEn returns a stem.
 */
public interface Mapping {
	/** Maps a single input term to multiple mapped terms. */
	public String[] map(String s);

	/** Maps a single input term to one mapped term. */
	public String map1(String s);

}
