package com.brivaren.xpa.text;

/**
 * The Porter (1980) stemming algorithm for English words, as published in
 * "An algorithm for suffix stripping".  The word is given in lower case
 * with add, reduced by stem, and read back with toString.
 * <p>
 * In each step only the rule with the longest matching suffix is tried;
 * if its condition fails, the step leaves the word alone.
 */
class StemmerPorterEn
{
	private char[] word = new char[32];

	/** Length of the word in its current, possibly stemmed, form. */
	private int length = 0;

	/** Step 2 suffixes and their replacements, for a stem of measure above 0. */
	private static final String[] STEP2 = {
		"ational", "ate", "tional", "tion", "enci", "ence", "anci", "ance",
		"izer", "ize", "abli", "able", "alli", "al", "entli", "ent",
		"eli", "e", "ousli", "ous", "ization", "ize", "ation", "ate",
		"ator", "ate", "alism", "al", "iveness", "ive", "fulness", "ful",
		"ousness", "ous", "aliti", "al", "iviti", "ive", "biliti", "ble"
	};

	/** Step 3 suffixes and their replacements, for a stem of measure above 0. */
	private static final String[] STEP3 = {
		"icate", "ic", "ative", "", "alize", "al", "iciti", "ic",
		"ical", "ic", "ful", "", "ness", ""
	};

	/** Step 4 suffixes, dropped from a stem of measure above 1. */
	private static final String[] STEP4 = {
		"al", "", "ance", "", "ence", "", "er", "", "ic", "", "able", "",
		"ible", "", "ant", "", "ement", "", "ment", "", "ent", "", "ion", "",
		"ou", "", "ism", "", "ate", "", "iti", "", "ous", "", "ive", "", "ize", ""
	};

	/**
	 * Appends the first len characters of w to the word.
	 */
	public void add(char[] w, int len)
	{
		if (length + len > word.length)
		{
			char[] larger = new char[length + len + 16];
			System.arraycopy(word, 0, larger, 0, length);
			word = larger;
		}
		System.arraycopy(w, 0, word, length, len);
		length += len;
	}

	/**
	 * Reduces the word to its stem.
	 */
	public void stem()
	{
		step1a();
		step1b();
		step1c();
		replaceLongest(STEP2, 0);
		replaceLongest(STEP3, 0);
		step4();
		step5a();
		step5b();
	}

	/**
	 * Returns the word, stemmed once stem has been called.
	 */
	public String toString()
	{
		return new String(word, 0, length);
	}

	/** SSES to SS, IES to I, SS stays, S is dropped. */
	private void step1a()
	{
		if (endsWith("sses") || endsWith("ies")) length -= 2;
		else if (endsWith("ss")) return;
		else if (endsWith("s")) length--;
	}

	/** EED to EE; ED and ING dropped after a vowel, then the stem is tidied. */
	private void step1b()
	{
		if (endsWith("eed"))
		{
			if (measure(length - 3) > 0) length--;
			return;
		}
		int stem;
		if (endsWith("ed")) stem = length - 2;
		else if (endsWith("ing")) stem = length - 3;
		else return;
		if (!hasVowel(stem)) return;
		length = stem;

		if (endsWith("at") || endsWith("bl") || endsWith("iz"))
			append('e');
		else if (endsDouble(length))
		{
			char last = word[length - 1];
			if (last != 'l' && last != 's' && last != 'z') length--;
		}
		else if (measure(length) == 1 && endsCVC(length))
			append('e');
	}

	/** Y to I after a stem with a vowel. */
	private void step1c()
	{
		if (endsWith("y") && hasVowel(length - 1)) word[length - 1] = 'i';
	}

	/** Drops the step 4 suffix; ION only after S or T. */
	private void step4()
	{
		int i = longest(STEP4);
		if (i < 0) return;
		int stem = length - STEP4[i].length();
		if (STEP4[i].equals("ion")
			&& (stem == 0 || (word[stem - 1] != 's' && word[stem - 1] != 't'))) return;
		if (measure(stem) > 1) length = stem;
	}

	/** Drops a final E after a stem of measure above 1, or of measure 1 not ending CVC. */
	private void step5a()
	{
		if (!endsWith("e")) return;
		int m = measure(length - 1);
		if (m > 1 || (m == 1 && !endsCVC(length - 1))) length--;
	}

	/** LL to L when the measure is above 1. */
	private void step5b()
	{
		if (measure(length) > 1 && endsDouble(length) && word[length - 1] == 'l') length--;
	}

	/**
	 * Replaces the longest matching suffix of the pairs in rules when the
	 * stem before it has a measure above minimum.
	 */
	private void replaceLongest(String[] rules, int minimum)
	{
		int i = longest(rules);
		if (i < 0) return;
		int stem = length - rules[i].length();
		if (measure(stem) > minimum)
		{
			length = stem;
			String replacement = rules[i + 1];
			for (int j = 0; j < replacement.length(); j++) append(replacement.charAt(j));
		}
	}

	/**
	 * Returns the index of the longest suffix of the pairs in rules that
	 * the word ends with, or -1.
	 */
	private int longest(String[] rules)
	{
		int best = -1;
		for (int i = 0; i < rules.length; i += 2)
			if (endsWith(rules[i]) && (best < 0 || rules[i].length() > rules[best].length()))
				best = i;
		return best;
	}

	private boolean endsWith(String suffix)
	{
		int start = length - suffix.length();
		if (start < 0) return false;
		for (int i = 0; i < suffix.length(); i++)
			if (word[start + i] != suffix.charAt(i)) return false;
		return true;
	}

	private void append(char c)
	{
		if (length == word.length)
		{
			char[] larger = new char[length + 16];
			System.arraycopy(word, 0, larger, 0, length);
			word = larger;
		}
		word[length++] = c;
	}

	/**
	 * A consonant is a letter other than A, E, I, O, U, and other than a Y
	 * that follows a consonant.
	 */
	private boolean isConsonant(int i)
	{
		switch (word[i])
		{
		case 'a': case 'e': case 'i': case 'o': case 'u':
			return false;
		case 'y':
			return i == 0 || !isConsonant(i - 1);
		default:
			return true;
		}
	}

	/**
	 * Returns m, the number of vowel-consonant sequences in the first end
	 * characters, which have the form [C](VC)<sup>m</sup>[V].
	 */
	private int measure(int end)
	{
		int m = 0;
		int i = 0;
		while (i < end && isConsonant(i)) i++;
		while (i < end)
		{
			while (i < end && !isConsonant(i)) i++;
			if (i == end) break;
			while (i < end && isConsonant(i)) i++;
			m++;
		}
		return m;
	}

	private boolean hasVowel(int end)
	{
		for (int i = 0; i < end; i++)
			if (!isConsonant(i)) return true;
		return false;
	}

	/** True if the first end characters end with a double consonant. */
	private boolean endsDouble(int end)
	{
		return end >= 2 && word[end - 1] == word[end - 2] && isConsonant(end - 1);
	}

	/**
	 * True if the first end characters end consonant-vowel-consonant, the
	 * last consonant not being W, X or Y.
	 */
	private boolean endsCVC(int end)
	{
		if (end < 3 || !isConsonant(end - 3) || isConsonant(end - 2) || !isConsonant(end - 1))
			return false;
		char last = word[end - 1];
		return last != 'w' && last != 'x' && last != 'y';
	}
}
