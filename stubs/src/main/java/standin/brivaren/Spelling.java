// Stand-in for the Brivaren search server: the spelling suggestions answered on /api/spell.spy.
package standin.brivaren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Corrects the words of a query text against a vocabulary. A word of three or more letters that
 * the vocabulary lacks is replaced by the known words nearest to it (edit distance 1 for words of
 * up to four letters, else 2; nearer first, then more frequent); field names, modifiers, quotes and
 * the values of URL, topic, site and checksum terms are kept as they are.
 */
final class Spelling
{
    private Spelling()
    {
    }

    /** Up to max corrected query texts; empty when nothing needs correcting. */
    static List<String> suggest(String qt, Map<String, Integer> vocabulary, int max)
    {
	List<int[]> spans = new ArrayList<int[]>();
	List<List<String>> candidates = new ArrayList<List<String>>();
	int i = 0;
	int n = qt.length();
	while (i < n) {
	    if (Character.isWhitespace(qt.charAt(i))) {
		i++;
		continue;
	    }
	    int end = i;
	    boolean quoted = false;
	    while (end < n && (quoted || !Character.isWhitespace(qt.charAt(end)))) {
		if (qt.charAt(end) == '"') {
		    quoted = !quoted;
		}
		end++;
	    }
	    int start = i;
	    if (qt.charAt(start) == '+' || qt.charAt(start) == '-') {
		start++;
	    }
	    int colon = start;
	    while (colon < end && Character.isLetter(qt.charAt(colon))) {
		colon++;
	    }
	    boolean skip = false;
	    if (colon < end && colon > start && qt.charAt(colon) == ':') {
		String field = qt.substring(start, colon).toLowerCase(Locale.ROOT);
		skip = QueryText.isKnownField(field) && !QueryText.isTextField(field);
		start = colon + 1;
	    }
	    for (int w = start; !skip && w < end; ) {
		if (!Character.isLetter(qt.charAt(w))) {
		    w++;
		    continue;
		}
		int wend = w;
		while (wend < end && Character.isLetter(qt.charAt(wend))) {
		    wend++;
		}
		String word = qt.substring(w, wend).toLowerCase(Locale.ROOT);
		if (word.length() >= 3 && !vocabulary.containsKey(word)) {
		    List<String> near = nearest(word, vocabulary);
		    if (!near.isEmpty()) {
			spans.add(new int[] {w, wend});
			candidates.add(near);
		    }
		}
		w = wend;
	    }
	    i = end;
	}
	Set<String> suggestions = new LinkedHashSet<String>();
	int most = 0;
	for (List<String> c : candidates) {
	    most = Math.max(most, c.size());
	}
	for (int k = 0; k < most && suggestions.size() < max; k++) {
	    StringBuilder sb = new StringBuilder(qt);
	    for (int s = spans.size() - 1; s >= 0; s--) {
		List<String> c = candidates.get(s);
		sb.replace(spans.get(s)[0], spans.get(s)[1], c.get(Math.min(k, c.size() - 1)));
	    }
	    suggestions.add(sb.toString());
	}
	return new ArrayList<String>(suggestions);
    }

    private static List<String> nearest(String word, Map<String, Integer> vocabulary)
    {
	int limit = word.length() <= 4 ? 1 : 2;
	List<String> near = new ArrayList<String>();
	Map<String, Integer> distances = new HashMap<String, Integer>();
	for (String known : vocabulary.keySet()) {
	    if (Math.abs(known.length() - word.length()) <= limit) {
		int d = distance(word, known);
		if (d <= limit) {
		    near.add(known);
		    distances.put(known, d);
		}
	    }
	}
	near.sort((a, b) -> !distances.get(a).equals(distances.get(b)) ? distances.get(a) - distances.get(b)
		  : !vocabulary.get(a).equals(vocabulary.get(b)) ? vocabulary.get(b) - vocabulary.get(a)
		  : a.compareTo(b));
	return near;
    }

    /** Edit distance counting insertions, deletions, substitutions and swaps of neighbours. */
    private static int distance(String a, String b)
    {
	int[][] d = new int[a.length() + 1][b.length() + 1];
	for (int i = 0; i <= a.length(); i++) {
	    d[i][0] = i;
	}
	for (int j = 0; j <= b.length(); j++) {
	    d[0][j] = j;
	}
	for (int i = 1; i <= a.length(); i++) {
	    for (int j = 1; j <= b.length(); j++) {
		int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
		d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
		if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
		    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
		}
	    }
	}
	return d[a.length()][b.length()];
    }
}
