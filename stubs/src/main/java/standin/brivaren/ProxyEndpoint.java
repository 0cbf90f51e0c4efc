// Stand-in for the Brivaren search server: the endpoint the XPA ProxyServer reaches, answering
// from the same collections, documents and topics in Java DataOutputStream form.
package standin.brivaren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers GET {@value #PATH} in three forms: <code>?collections=1</code> (the languages and the
 * collections), <code>?topics=1</code> (every topic) and a search page
 * (<code>?charset=utf-8[&amp;col=C][&amp;qt=Q][&amp;la=L][&amp;ct=T][&amp;before=B][&amp;after=A]&amp;st=S&amp;nh=N</code>,
 * dates in milliseconds). Strings are written with writeUTF, absent ones as "".
 */
final class ProxyEndpoint
{
    /** The path the endpoint answers on. */
    static final String PATH = "/proxy";

    private final Store store;

    ProxyEndpoint(Store store)
    {
	this.store = store;
    }

    BrivarenStandIn.Reply answer(BrivarenStandIn.Request request) throws IOException
    {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
	DataOutputStream out = new DataOutputStream(bytes);
	synchronized (store) {
	    if (request.flag("collections")) {
		collections(out);
	    } else if (request.flag("topics")) {
		topics(out);
	    } else {
		List<Store.Col> cols;
		try {
		    cols = store.searched(request);
		} catch (BrivarenStandIn.Refusal e) {
		    return BrivarenStandIn.Reply.status(404, "No such collection");
		}
		search(request, cols, out);
	    }
	}
	out.flush();
	return new BrivarenStandIn.Reply(200, "OK", "application/octet-stream", bytes.toByteArray());
    }

    /** The version as one number: 5.2.3 gives 50203. */
    private int version()
    {
	int version = 0;
	for (String part : store.version.split("\\.")) {
	    version = version * 100 + Integer.parseInt(part);
	}
	return version;
    }

    private static String text(String s)
    {
	return s == null ? "" : s;
    }

    /**
     * Version, configuration time, the languages (those the server lists and those of its
     * collections), then per collection its id, name, default flags, language and the languages
     * of its documents.
     */
    private void collections(DataOutputStream out) throws IOException
    {
	out.writeInt(version());
	out.writeLong(store.configTime * 1000);
	Set<String> las = new LinkedHashSet<String>();
	for (Object la : store.locales) {
	    las.add((String) la);
	}
	for (Store.Col col : store.collections.values()) {
	    las.add(col.la);
	}
	out.writeInt(las.size());
	for (String la : las) {
	    out.writeUTF(la);
	}
	out.writeInt(store.collections.size());
	for (Store.Col col : store.collections.values()) {
	    out.writeUTF(col.id);
	    out.writeUTF(col.name);
	    out.writeBoolean(col.search);
	    out.writeBoolean(col.show);
	    out.writeUTF(col.la);
	    Set<String> docLas = new LinkedHashSet<String>();
	    docLas.add(col.la);
	    for (Store.Doc doc : col.docs) {
		docLas.add(doc.la);
	    }
	    out.writeInt(docLas.size());
	    for (String la : docLas) {
		out.writeUTF(la);
	    }
	}
    }

    /**
     * Version, topics time, then per topic its type (1 standard, 2 cross-reference), name, id and
     * parent ("" at the root), followed by blurb, keywords and starred URLs, or by the target;
     * -1 ends the list.
     */
    private void topics(DataOutputStream out) throws IOException
    {
	out.writeInt(version());
	out.writeLong(store.topicsTime * 1000);
	for (Store.Topic topic : store.topics.values()) {
	    out.writeInt(topic.type);
	    out.writeUTF(topic.name);
	    out.writeUTF(topic.id);
	    out.writeUTF(topic.parent == null || topic.parent.equals(topic.id) ? "" : topic.parent);
	    if (topic.type == 2) {
		out.writeUTF(topic.xref);
	    } else {
		out.writeUTF(text(topic.blurb));
		out.writeUTF(text(topic.keywords));
		out.writeInt(topic.urls.size());
		for (Map.Entry<Object, Object> url : topic.urls.entrySet()) {
		    out.writeUTF((String) url.getKey());
		    out.writeInt(((Number) url.getValue()).intValue());
		}
	    }
	}
	out.writeInt(-1);
    }

    private static Long seconds(String millis, boolean up)
    {
	if (millis == null) {
	    return null;
	}
	long ms = Long.parseLong(millis);
	return up ? -Math.floorDiv(-ms, 1000) : Math.floorDiv(ms, 1000);
    }

    /**
     * The header (version, result count, size of at most 500, documents searched, language and
     * the two timestamps), the related topics, the term document frequencies, then hits st ..
     * st+nh-1 and the end mark, a score of -1.
     */
    private void search(BrivarenStandIn.Request request, List<Store.Col> cols, DataOutputStream out)
	throws IOException
    {
	Store.Answer answer = store.search(cols, new QueryText(request.get("qt")), request.get("ct"),
	    seconds(request.get("before"), false), seconds(request.get("after"), true));
	int count = answer.hits.size();
	int size = Math.min(count, 500);
	int st = request.get("st") == null ? 1 : Integer.parseInt(request.get("st"));
	int nh = request.get("nh") == null ? size : Integer.parseInt(request.get("nh"));
	String la = request.get("la") != null ? request.get("la")
	    : cols.isEmpty() ? (String) store.locales.get(0) : cols.get(0).la;
	out.writeInt(version());
	out.writeInt(count);
	out.writeInt(size);
	out.writeInt(answer.docCount);
	out.writeUTF(la);
	out.writeLong(store.configTime * 1000);
	out.writeLong(store.topicsTime * 1000);
	out.writeInt(answer.relatedTopics.size());
	for (String topic : answer.relatedTopics) {
	    out.writeUTF(topic);
	}
	writeCounts(out, answer.termDFs);
	for (int i = Math.max(0, st - 1); i < Math.min(size, st - 1 + nh); i++) {
	    Store.Hit hit = answer.hits.get(i);
	    Store.Doc d = hit.doc;
	    out.writeFloat(hit.score / 100f);
	    out.writeUTF(d.title);
	    out.writeUTF(d.description);
	    out.writeUTF(d.url);
	    out.writeUTF(d.publisher);
	    out.writeUTF(d.keywords);
	    out.writeInt(d.size());
	    out.writeLong(d.date * 1000);
	    out.writeLong(d.indexed * 1000);
	    out.writeShort(d.flags);
	    out.writeShort(store.linkCount(d.url));
	    out.writeUTF(d.col);
	    writeCounts(out, hit.termTFs);
	    out.writeInt(d.topics.size());
	    for (String topic : d.topics) {
		out.writeUTF(topic);
	    }
	    out.writeInt(d.extra.size());
	    for (Map.Entry<Object, Object> extra : d.extra.entrySet()) {
		out.writeUTF(String.valueOf(extra.getKey()));
		out.writeUTF(String.valueOf(extra.getValue()));
	    }
	}
	out.writeFloat(-1);
    }

    /** A count, then (term, number) pairs. */
    private static void writeCounts(DataOutputStream out, List<Object[]> counts) throws IOException
    {
	out.writeInt(counts.size());
	for (Object[] count : counts) {
	    out.writeUTF((String) count[0]);
	    out.writeInt(((Number) count[1]).intValue());
	}
    }
}
