// Part of the stand-in for the outside web search services (see WebSearchStandIn): the pages they
// search, read from a small text file, and the one word search all of them share.
package standin.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The pages of the stand-in web. Each line of the file is
 * <pre>collections | address | title | text</pre>
 * where collections is a comma list of the places the page is found in (web, a search.sun.com
 * collection, a portal search database, neli, pubmed) and the address is a URL, or the document
 * id for neli and pubmed. Lines starting with # are comments.
 */
final class Corpus
{
    /** One page of the corpus. */
    static final class Page
    {
	final Set<String> collections;
	final String address;
	final String title;
	final String text;

	Page(Set<String> collections, String address, String title, String text)
	{
	    this.collections = collections;
	    this.address = address;
	    this.title = title;
	    this.text = text;
	}
    }

    /** A page that matched a query, with its score from 0 to 100. */
    static final class Hit
    {
	final Page page;
	final int score;

	Hit(Page page, int score)
	{
	    this.page = page;
	    this.score = score;
	}
    }

    private final List<Page> pages = new ArrayList<Page>();

    static Corpus load(InputStream in) throws IOException
    {
	Corpus corpus = new Corpus();
	BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	String line;
	while ((line = reader.readLine()) != null) {
	    if (line.isBlank() || line.startsWith("#")) {
		continue;
	    }
	    String[] fields = line.split("\\|", 4);
	    if (fields.length != 4) {
		throw new IOException("not a corpus line: " + line);
	    }
	    Set<String> collections = new HashSet<String>();
	    for (String collection : fields[0].split(",")) {
		collections.add(collection.trim());
	    }
	    corpus.pages.add(new Page(collections, fields[1].trim(), fields[2].trim(), fields[3].trim()));
	}
	return corpus;
    }

    boolean hasCollection(String collection)
    {
	for (Page page : pages) {
	    if (page.collections.contains(collection)) {
		return true;
	    }
	}
	return false;
    }

    /** The lower-cased words (runs of letters and digits) of a text. */
    static List<String> words(String text)
    {
	List<String> words = new ArrayList<String>();
	for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
	    if (!word.isEmpty()) {
		words.add(word);
	    }
	}
	return words;
    }

    /**
     * The pages of a collection that hold every word of the query, best first (corpus order
     * among equals). A page's score is the share of its title's words that are query words, so a
     * title saying just the query scores 100.
     * @param titleOnly look for the words in the title alone, else in the title and the text
     * @param addressPart when not null, only pages whose address contains it
     */
    List<Hit> search(String collection, String query, boolean titleOnly, String addressPart)
    {
	Set<String> queryWords = new HashSet<String>(words(query));
	List<Hit> hits = new ArrayList<Hit>();
	if (queryWords.isEmpty()) {
	    return hits;
	}
	for (Page page : pages) {
	    if (!page.collections.contains(collection)
		|| addressPart != null && !page.address.contains(addressPart)) {
		continue;
	    }
	    List<String> titleWords = words(page.title);
	    Set<String> pageWords = new HashSet<String>(titleWords);
	    if (!titleOnly) {
		pageWords.addAll(words(page.text));
	    }
	    if (!pageWords.containsAll(queryWords)) {
		continue;
	    }
	    int matched = 0;
	    for (String word : titleWords) {
		if (queryWords.contains(word)) {
		    matched++;
		}
	    }
	    hits.add(new Hit(page, titleWords.isEmpty() ? 0 : Math.round(100f * matched / titleWords.size())));
	}
	// A stable sort keeps the corpus order among equal scores.
	hits.sort((first, second) -> second.score - first.score);
	return hits;
    }

    /** The title with every query word in it set in bold, as a web search shows it. */
    static String bold(String title, String query)
    {
	Set<String> queryWords = new HashSet<String>(words(query));
	StringBuilder bold = new StringBuilder();
	for (String piece : title.split("(?<=[^\\p{L}\\p{N}])(?=[\\p{L}\\p{N}])|(?<=[\\p{L}\\p{N}])(?=[^\\p{L}\\p{N}])")) {
	    boolean word = queryWords.contains(piece.toLowerCase(Locale.ROOT));
	    bold.append(word ? "<b>" + piece + "</b>" : piece);
	}
	return bold.toString();
    }
}
