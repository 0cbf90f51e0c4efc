/*
 * Stems one English term by lowercasing it under US locale rules and running a fresh
 * StemmerPorterEn over its characters; map wraps that single result in a one-element array.
 */
package com.brivaren.xpa.text;

import java.util.Locale;

public class PorterEn
	implements Mapping
{
	public final String[] map(String s)
	{
		return new String[] { map1(s) };
	}

	public String map1(String s)
	{
		// Null or empty input yields null, so map then returns an array holding null.
		if (s == null || s.length() == 0) return null;

		StemmerPorterEn stemmer = new StemmerPorterEn();
		s = s.toLowerCase(Locale.US);
		stemmer.add(s.toCharArray(), s.length());
		stemmer.stem();
		return stemmer.toString();
	}

}
