// Stand-in for the Brivaren search server: parses the query text ("qt") the XPA client sends and
// matches it against the stand-in's documents.
package standin.brivaren;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The query text as the client writes it: parts joined by " | " (filter) or " || " (subset), all
 * of which a document must match; inside a part, alternatives separated by ","; inside an
 * alternative, terms separated by spaces, each with an optional modifier '+' (required) or '-'
 * (excluded), an optional field prefix such as "title:", and a word or a "quoted phrase". A field
 * prefix with nothing after it ("+title: java") applies, with its modifier, to the next term.
 */
final class QueryText
{
    /** Fields matched against a document's words; null stands for all its text. */
    static final String[] TEXT_FIELDS = {
	"title", "description", "desc", "keywords", "keyword", "publisher", "text", "body", "url"
    };
    /** Fields matched against something other than words. */
    static final String[] SPECIAL_FIELDS = {
	"urlexact", "linkexact", "topic", "site", "host", "checksum"
    };

    /** One term of the query. */
    static final class Term
    {
	final char modifier;
	final String field;
	final String value;
	final String[] words;
	final boolean prefix;

	Term(char modifier, String field, String value)
	{
	    this.modifier = modifier;
	    this.field = field;
	    this.value = value;
	    this.words = Store.words(value).toArray(new String[0]);
	    this.prefix = value.endsWith("*") && (field == null || isTextField(field));
	}

	boolean positive()
	{
	    return modifier != '-';
	}

	boolean textual()
	{
	    return field == null || isTextField(field);
	}

	/** The form reported with term frequencies: the words, without modifier or field. */
	String display()
	{
	    return textual() ? String.join(" ", words) + (prefix ? "*" : "") : field + ":" + value;
	}
    }

    /** parts, each a list of alternatives, each a list of terms. */
    final List<List<List<Term>>> parts = new ArrayList<List<List<Term>>>();

    QueryText(String qt)
    {
	// Subset parts are split first, so no " || " is left when splitting on " | ".
	for (String subset : split(qt == null ? "" : qt, " || ")) {
	    for (String filter : split(subset, " | ")) {
		List<List<Term>> part = parsePart(filter);
		if (!part.isEmpty()) {
		    parts.add(part);
		}
	    }
	}
    }

    boolean isEmpty()
    {
	return parts.isEmpty();
    }

    /** The distinct positive text terms, in query order. */
    List<Term> positiveTextTerms()
    {
	List<Term> terms = new ArrayList<Term>();
	Set<String> seen = new LinkedHashSet<String>();
	for (List<List<Term>> part : parts) {
	    for (List<Term> alternative : part) {
		for (Term term : alternative) {
		    if (term.positive() && term.textual() && term.words.length > 0
			&& seen.add(term.display())) {
			terms.add(term);
		    }
		}
	    }
	}
	return terms;
    }

    static boolean isTextField(String field)
    {
	for (String f : TEXT_FIELDS) {
	    if (f.equals(field)) {
		return true;
	    }
	}
	return false;
    }

    static boolean isKnownField(String field)
    {
	if (isTextField(field)) {
	    return true;
	}
	for (String f : SPECIAL_FIELDS) {
	    if (f.equals(field)) {
		return true;
	    }
	}
	return false;
    }

    private static List<String> split(String text, String separator)
    {
	List<String> pieces = new ArrayList<String>();
	int start = 0;
	while (true) {
	    int at = indexOutsideQuotes(text, separator, start);
	    if (at < 0) {
		pieces.add(text.substring(start));
		return pieces;
	    }
	    pieces.add(text.substring(start, at));
	    start = at + separator.length();
	}
    }

    private static int indexOutsideQuotes(String text, String separator, int from)
    {
	boolean quoted = false;
	for (int i = 0; i < text.length(); i++) {
	    if (text.charAt(i) == '"') {
		quoted = !quoted;
	    } else if (!quoted && i >= from && text.startsWith(separator, i)) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Reads the terms of one part. Each chunk is [modifier][field:](word | "phrase"), and a ','
     * right after a chunk, or standing alone, starts the next alternative.
     */
    private static List<List<Term>> parsePart(String text)
    {
	List<List<Term>> alternatives = new ArrayList<List<Term>>();
	List<Term> current = new ArrayList<Term>();
	char pendingModifier = ' ';
	String pendingField = null;
	int i = 0;
	int n = text.length();
	while (i < n) {
	    char c = text.charAt(i);
	    if (Character.isWhitespace(c)) {
		i++;
		continue;
	    }
	    if (c == ',') {
		alternatives.add(current);
		current = new ArrayList<Term>();
		i++;
		continue;
	    }
	    char modifier = ' ';
	    if (c == '+' || c == '-') {
		modifier = c;
		i++;
	    }
	    String field = null;
	    int colon = i;
	    while (colon < n && Character.isLetter(text.charAt(colon))) {
		colon++;
	    }
	    if (colon > i && colon < n && text.charAt(colon) == ':'
		&& isKnownField(text.substring(i, colon).toLowerCase(Locale.ROOT))) {
		field = text.substring(i, colon).toLowerCase(Locale.ROOT);
		i = colon + 1;
	    }
	    String value;
	    if (i < n && text.charAt(i) == '"') {
		int close = text.indexOf('"', i + 1);
		if (close < 0) {
		    close = n;
		}
		value = text.substring(i + 1, close);
		i = Math.min(n, close + 1);
	    } else {
		int end = i;
		while (end < n && !Character.isWhitespace(text.charAt(end))) {
		    end++;
		}
		value = text.substring(i, end);
		i = end;
	    }
	    boolean breakAfter = false;
	    if (value.endsWith(",") && (field == null || isTextField(field))) {
		value = value.substring(0, value.length() - 1);
		breakAfter = true;
	    }
	    if (value.isEmpty() && field != null && !breakAfter) {
		// "+title:" alone: its modifier and field go to the next term.
		pendingModifier = modifier;
		pendingField = field;
		continue;
	    }
	    if (pendingField != null) {
		if (field == null) {
		    field = pendingField;
		}
		if (modifier == ' ') {
		    modifier = pendingModifier;
		}
		pendingField = null;
		pendingModifier = ' ';
	    }
	    if (!value.isEmpty()) {
		current.add(new Term(modifier, field, value));
	    }
	    if (breakAfter) {
		alternatives.add(current);
		current = new ArrayList<Term>();
	    }
	}
	alternatives.add(current);
	alternatives.removeIf(List::isEmpty);
	return alternatives;
    }
}
