package com.brivaren.xpa.text;

/**
 * Maps a term to its Soundex code: the first letter and three digits, as
 * R163 for both Robert and Rupert.  Accented Latin-1 letters are folded to
 * plain letters first; characters that are not letters are skipped.
 * A term without any letter maps to null.
 */
public class SoundexLatin1
	implements Mapping
{
	/**
	 * Plain forms of the Latin-1 upper-case letters U+00C0 to U+00DF;
	 * null for the multiplication sign U+00D7.
	 */
	private static final String[] FOLDED = {
		"A", "A", "A", "A", "A", "A", "AE", "C",
		"E", "E", "E", "E", "I", "I", "I", "I",
		"D", "N", "O", "O", "O", "O", "O", null,
		"O", "U", "U", "U", "U", "Y", "TH", "SS"
	};

	/**
	 * Soundex digits of the letters A to Z; 0 for vowels, H, W and Y.
	 */
	private static final String DIGITS = "01230120022455012623010202";

	public final String[] map(String s)
	{
		return new String[] { map1(s) };
	}

	public String map1(String s)
	{
		if (s == null) return null;
		String letters = fold(s);
		if (letters.length() == 0) return null;

		StringBuffer code = new StringBuffer(4);
		code.append(letters.charAt(0));
		char last = digit(letters.charAt(0));
		for (int i = 1; i < letters.length() && code.length() < 4; i++)
		{
			char c = letters.charAt(i);
			char d = digit(c);
			if (d != '0')
			{
				// A digit is written once for a run of letters with the same code.
				if (d != last) code.append(d);
				last = d;
			}
			else if (c != 'H' && c != 'W')
			{
				// A vowel separates letters of the same code; H and W do not.
				last = '0';
			}
		}
		while (code.length() < 4) code.append('0');
		return code.toString();
	}

	/**
	 * Returns the letters of the term in upper case A to Z, with Latin-1
	 * letters folded and everything else left out.
	 */
	private static String fold(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') sb.append((char) (c - 'a' + 'A'));
			else if (c >= 'A' && c <= 'Z') sb.append(c);
			else if (c == '\u00FF') sb.append('Y');
			else if (c >= '\u00C0' && c <= '\u00FE' && c != '\u00F7')
			{
				// Lower-case letters from U+00E0 lie 0x20 above their upper-case forms.
				int index = (c >= '\u00E0' ? c - 0x20 : c) - 0xC0;
				if (FOLDED[index] != null) sb.append(FOLDED[index]);
			}
		}
		return sb.toString();
	}

	private static char digit(char letter)
	{
		return DIGITS.charAt(letter - 'A');
	}
}
