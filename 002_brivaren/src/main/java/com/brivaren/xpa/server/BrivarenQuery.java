/*
 * Turns a tree of search Query objects into one flat set of request parameters (col, qt, la, ct,
 * before, after) and renders them as a URL query string. The package-level unparse starts the
 * recursive private unparse dispatcher with every context flag false. The dispatcher picks a
 * per-type overload by instanceof, and composite overloads recurse with their own flag set, so
 * leaves can reject or reshape themselves by context. Fields are set only in the constructor,
 * while the URL-encoded text, the full encoding and the hash are filled in lazily and kept in
 * transient fields. Results are interned in a shared cache, so equal queries resolve to one
 * instance.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Cache;
import com.brivaren.xpa.internal.Util;
import com.brivaren.xpa.search.BreakQuery;
import com.brivaren.xpa.search.DateRangeQuery;
import com.brivaren.xpa.search.FilterQuery;
import com.brivaren.xpa.search.LinkQuery;
import com.brivaren.xpa.search.NullQuery;
import com.brivaren.xpa.search.PhraseQuery;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SequenceQuery;
import com.brivaren.xpa.search.SubsetQuery;
import com.brivaren.xpa.search.TopicQuery;
import com.brivaren.xpa.search.URLQuery;
import com.brivaren.xpa.search.WordQuery;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

final class BrivarenQuery
{
    /**
     * Compared by reference in equals, so queries built for different server objects never match,
     * even with identical parameters.
     */
    private BrivarenServer server;
    private String col;
    /**
     * Set for all-hits queries, which reject date ranges, filters and subsets and force topics
     * into qt rather than ct.
     */
    private boolean all;
    /**
     * Every unparse path leaves this non-null; an empty string still emits "&qt=" because encode
     * skips only null.
     */
    private String qt;
    private String la;
    private String ct;
    /**
     * Upper time bound in whole seconds; Integer.MAX_VALUE marks it unset, and encoding, hashing
     * and toString then leave it out.
     */
    private int before;
    /**
     * Lower time bound in whole seconds; Integer.MIN_VALUE marks it unset.
     */
    private int after;
    /**
     * Zero means not yet computed, so a hash that really works out to 0 is recomputed on every
     * call.
     */
    private transient int hashCode = 0;
    /**
     * URL-encoded qt, filled by whichever of encodingLength or encode runs first and then reused.
     */
    private transient String urlqt;
    private transient String encoding;

    private BrivarenQuery(BrivarenServer server,
        String col,
        boolean all,
        String qt,
        String la,
        String ct,
        int before,
        int after)
    {
        this.server = server;
        this.col = col;
        this.all = all;
        this.qt = qt;
        this.la = la;
        this.ct = ct;
        this.before = before;
        this.after = after;
    }

    boolean getAll() {return this.all;}

    /**
     * Gives the initial capacity for the buffer in encoding(); each fixed-text count must match
     * the literal encode appends. For col "web" and every other field unset it gives 13 + 5 + 3 =
     * 21, the length of "charset=utf-8&col=web".
     */
    int encodingLength() throws UnsupportedEncodingException {
        int length = 0;
        length += 13; // charset=utf-8
        if (col != null) {
            length += 5; // &col=
            length += col.length();
        }
        if (qt != null) {
            // Encodes qt here so the count matches the encoded text encode will append, not the
            // raw qt.
            if (urlqt == null)
                urlqt = BrivarenServer.urlEncode(qt);
            length += 4; // &qt=
            length += urlqt.length();
        }
        if (la != null) {
            length += 4; // &la=
            length += la.length();
        }
        if (ct != null) {
            length += 4; // &ct=
            length += ct.length();
        }
        if (before < Integer.MAX_VALUE) {
            length += 8; // &before=
            // Reserves ten characters for the number whatever its value rather than formatting it;
            // the StringBuffer grows if the text runs longer.
            length += 10; // Integer.toString(Integer.MAX_VALUE)
        }
        if (after > Integer.MIN_VALUE) {
            length += 7; // &after=
            length += 10; // digits of a non-negative int
        }
        return length;
    }

    /**
     * Parameters are appended in the fixed order charset, col, qt, la, ct, before, after, each
     * after the first prefixed with '&'; only qt is URL-encoded.
     */
    void encode(StringBuffer sb)
        throws UnsupportedEncodingException
    {
        sb.append("charset=utf-8");
        if (col != null) {
            sb.append("&col=");
            sb.append(col);
        }
        if (qt != null) {
            if (urlqt == null)
                urlqt = BrivarenServer.urlEncode(qt);
            sb.append("&qt=");
            sb.append(urlqt);
        }
        if (la != null) {
            sb.append("&la=");
            sb.append(la);
        }
        if (ct != null) {
            sb.append("&ct=");
            sb.append(ct);
        }
        if (before < Integer.MAX_VALUE) {
            sb.append("&before=");
            sb.append(before);
        }
        if (after > Integer.MIN_VALUE) {
            sb.append("&after=");
            sb.append(after);
        }
    }

    /**
     * Built at most once per instance and then returned from the field; the buffer is presized
     * with encodingLength so it rarely has to grow.
     */
    String encoding()
        throws UnsupportedEncodingException
    {
        if (encoding == null) {
            StringBuffer sb = new StringBuffer(encodingLength());
            encode(sb);
            encoding = sb.toString();
        }
        return encoding;
    }

    /**
     * Compares every field except the three lazily filled transient ones, treating two nulls as
     * equal and a null against a non-null as different.
     */
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        BrivarenQuery q = (BrivarenQuery) other;
        if (server != q.server) return false;
        if ((col != null) != (q.col != null)) return false;
        if (col != null && !col.equals(q.col)) return false;
        if (all != q.all) return false;
        if ((qt != null) != (q.qt != null)) return false;
        if (qt != null && !qt.equals(q.qt)) return false;
        if ((la != null) != (q.la != null)) return false;
        if (la != null && !la.equals(q.la)) return false;
        if ((ct != null) != (q.ct != null)) return false;
        if (ct != null && !ct.equals(q.ct)) return false;
        if (before != q.before) return false;
        if (after != q.after) return false;

        return true;
    }
    /**
     * Folds each present field in by shifting the running value one bit left and XOR-ing the
     * field's hash; null strings, a false all flag and sentinel bounds add nothing. Equal queries
     * have equal fields, so they get equal hashes.
     */
    public int hashCode()
    {
        int hashCode = this.hashCode;
        if (hashCode != 0)
            return hashCode;

        hashCode = getClass().hashCode();
        if (server != null)
            hashCode = (hashCode << 1) ^ server.hashCode();
        if (col != null)
            hashCode = (hashCode << 1) ^ col.hashCode();
        if (all)
            hashCode = (hashCode << 1) ^ 1;
        if (qt != null)
            hashCode = (hashCode << 1) ^ qt.hashCode();
        if (la != null)
            hashCode = (hashCode << 1) ^ la.hashCode();
        if (ct != null)
            hashCode = (hashCode << 1) ^ ct.hashCode();
        if (before != Integer.MAX_VALUE)
            hashCode = (hashCode << 1) ^ before;
        if (after != Integer.MIN_VALUE)
            hashCode = (hashCode << 1) ^ after;
        this.hashCode = hashCode;
        return hashCode;
    }

    /**
     * Shows qt and col through Util.appendRepr and la, ct and set bounds as plain text; server and
     * the all flag are left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("BrivarenQuery[");
        if (qt != null) {
            sb.append("qt=");
            Util.appendRepr(sb, qt);
        }
        if (col != null) {
            sb.append(" col=");
            Util.appendRepr(sb, col);
        }
        if (la != null)  {
            sb.append(" la=");
            sb.append(la);
        }
        if (ct != null)  {
            sb.append(" ct=");
            sb.append(ct);
        }
        if (before < Integer.MAX_VALUE) {
            sb.append(" before=");
            sb.append(before);
        }
        if (after > Integer.MIN_VALUE) {
            sb.append(" after=");
            sb.append(after);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * A break becomes the single character "," in qt with no other parameters.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        BreakQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        String qt = ",";
        String la = null;
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * A null query yields empty qt, which SequenceQuery, FilterQuery and SubsetQuery skip when
     * they join their children.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        NullQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        String qt = "";
        String la = null;
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * A space modifier means none; any other modifier is prefixed, so '+' with "cat" gives qt
     * "+cat".
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        WordQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        String word = q.getWord();
        Locale locale = q.getLocale();
        char modifier = q.getModifier();

        String qt = modifier == ' ' ? word : "" + modifier + word;
        // Without a locale la stays null, which lets an enclosing composite adopt a sibling's
        // language without a conflict.
        String la = (locale != null ? BrivarenServer.locale_la(locale) : null);
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
        
    private static BrivarenQuery unparse(
        BrivarenServer server,
        PhraseQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        String phrase = q.getPhrase();
        Locale locale = q.getLocale();
        char modifier = q.getModifier();

        String qt = modifier == ' ' ? phrase : "" + modifier + phrase;
        String la = (locale != null ? BrivarenServer.locale_la(locale) : null);
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * Goes into the ct parameter only when the modifier is not '-', not all-hits and not inside a
     * sequence; otherwise it becomes query text. Topic "42" with a space modifier at top level
     * gives ct "42" and empty qt, while modifier '-' gives qt "-topic:42".
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        TopicQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        String id = q.getTopic().getID();
        char modifier = q.getModifier();

        String qt = "";
        String ct = null;
        if (modifier == '-' || all || sequence)
            qt = (modifier == ' ' ? "topic:" + id : "" + modifier + "topic:" + id);
        else
            ct = id;
        String la = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * The URL's full string goes into qt after "urlexact:", with any non-space modifier placed
     * before that prefix.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        URLQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        URL url = q.getURL();
        char modifier = q.getModifier();

        String ct = null;
        String qt = "urlexact:"+url.toString();
        if (modifier != ' ')
            qt = "" + modifier + qt;
        String la = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * Same shape as the URL case, but with the prefix "linkexact:".
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        LinkQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        URL url = q.getURL();
        char modifier = q.getModifier();

        String ct = null;
        String qt = "linkexact:"+url.toString();
        if (modifier != ' ')
            qt = "" + modifier + qt;
        String la = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }                               
    /**
     * Only allowed directly or indirectly under a FilterQuery or SubsetQuery, and never in
     * all-hits mode or inside a sequence; those checks run before the dates are read.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        DateRangeQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        if (all)
            throw new QueryNotSupportedException("allHits DateRangeQuery");
        if (sequence)
            throw new QueryNotSupportedException(
                "DateRangeQuery inside SequenceQuery");
        if (!filter && !subset)
            throw new QueryNotSupportedException(
                "DateRangeQuery outside FilterQuery or SubsetQuery");

        Date st = q.getStart();
        Date en = q.getEnd();

        // Milliseconds become whole seconds narrowed to int: an end of 1,500,000 ms gives before
        // 1500, and a missing end or start keeps the sentinel.
        int before = en != null ? (int) (en.getTime() / 1000) : Integer.MAX_VALUE;
        int after = st != null ? (int) (st.getTime() / 1000) : Integer.MIN_VALUE;
        String qt = "";
        String la = null;
        String ct = null;
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }
    /**
     * Passes sequence true to every child, so nested filters, subsets and date ranges throw, and
     * topics come back as "topic:" text in qt, never in ct.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        SequenceQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        for (int i = 0; i < subQueries.length; ++i) {
            Query qry = subQueries[i];

	    BrivarenQuery uq = unparse(server,
		qry, col, all, subset, filter, true);
            
            // The first non-null child language is adopted; a later child with a different
            // non-null language throws, while later null ones are accepted.
            if (la == null)
                la = uq.la;
            else if (uq.la != null && !la.equals(uq.la))
                throw new QueryNotSupportedException("conflicting languages");
            
            // Child texts are joined with single spaces and empty ones are dropped, so words "a",
            // a null query and "b" give qt "a b".
            if (!uq.qt.equals("")) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(uq.qt);
            }
        }
        String qt = sb.toString();
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }
    /**
     * Children are unparsed with filter set, which is what lets date ranges inside them pass their
     * check.
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        FilterQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        if (all)
            throw new QueryNotSupportedException("allHits FilterQuery");
        if (sequence)
            throw new QueryNotSupportedException(
                "FilterQuery inside SequenceQuery");

        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        for (int i = 0; i < subQueries.length; ++i) {
            Query qry = subQueries[i];
            BrivarenQuery uq = unparse(server,
                qry, col, all, subset, true, sequence);
            
            if (la == null)
                la = uq.la;
            else if (uq.la != null && !la.equals(uq.la))
                throw new QueryNotSupportedException("conflicting languages");

            // Keeping the smallest upper bound and the largest lower bound narrows the range to
            // what every date child allows.
            before = Math.min(before, uq.before);
            after = Math.max(after, uq.after);

            // Only one topic fits in ct: the first is kept there, and a different later topic is
            // written into qt as "topic:" text. Topics "a" then "b" give ct "a" and qt "topic:b";
            // a repeat of "a" adds nothing.
            if (ct == null)
                ct = uq.ct;
            else if (uq.ct != null && !ct.equals(uq.ct)) {
                if (sb.length() > 0)
                    sb.append(" | ");
                sb.append("topic:");
                sb.append(uq.ct);
            }

            // Child texts are joined with " | ", skipping empty ones.
            if (!uq.qt.equals("")) {
                if (sb.length() > 0)
                    sb.append(" | ");
                sb.append(uq.qt);
            }
        }
        String qt = sb.toString();
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }
    /**
     * Mirrors the FilterQuery overload, except that children are unparsed with subset set and
     * joined with " || ".
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        SubsetQuery q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        if (all)
            throw new QueryNotSupportedException("allHits SubsetQuery");
        if (sequence)
            throw new QueryNotSupportedException(
                "SubsetQuery inside SequenceQuery");

        Query[] subQueries = q.getSubQueries();
        StringBuffer sb = new StringBuffer(32);
        String la = null;
        String ct = null;
        int before = Integer.MAX_VALUE;
        int after = Integer.MIN_VALUE;
        for (int i = 0; i < subQueries.length; ++i) {
            Query qry = subQueries[i];
            BrivarenQuery uq = unparse(server,
                qry, col, all, true, filter, sequence);

            if (la == null)
                la = uq.la;
            else if (uq.la != null && !la.equals(uq.la))
                throw new QueryNotSupportedException("conflicting languages");
            
            before = Math.min(before, uq.before);
            after = Math.max(after, uq.after);

            if (ct == null)
                ct = uq.ct;
            else if (uq.ct != null && !ct.equals(uq.ct)) {
                if (sb.length() > 0)
                    sb.append(" || ");
                sb.append("topic:");
                sb.append(uq.ct);
            }

            if (!uq.qt.equals("")) {
                if (sb.length() > 0)
                    sb.append(" || ");
                sb.append(uq.qt);
            }
        }
        String qt = sb.toString();
        return new BrivarenQuery(server, col, all, qt, la, ct, before, after);
    }
    /**
     * The first matching instanceof test picks the overload. A query of any other type throws with
     * its class name, and a null query matches no test and fails with a NullPointerException at
     * q.getClass().
     */
    private static BrivarenQuery unparse(
        BrivarenServer server,
        Query q,
        String col,
        boolean all,
        boolean subset,
	boolean filter,
        boolean sequence
    )
        throws QueryNotSupportedException
    {
        if (q instanceof WordQuery)
            return unparse(
                server,
                (WordQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof PhraseQuery)
            return unparse(
                server,
                (PhraseQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof BreakQuery)
            return unparse(
                server,
                (BreakQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof SequenceQuery)
            return unparse(
                server,
                (SequenceQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof FilterQuery)
            return unparse(
                server,
                (FilterQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof SubsetQuery)
            return unparse(
                server,
                (SubsetQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof TopicQuery)
            return unparse(
                server,
                (TopicQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof URLQuery)
            return unparse(
                server,
                (URLQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof LinkQuery)
            return unparse(
                server,
                (LinkQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof DateRangeQuery)
            return unparse(
                server,
                (DateRangeQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        if (q instanceof NullQuery)
            return unparse(
                server,
                (NullQuery) q,
                col,
                all,
                subset,
		filter,
                sequence
            );
        
        throw new QueryNotSupportedException(q.getClass().getName());
    }
    /**
     * Entry point: the whole tree is unparsed from a top-level context with the subset, filter and
     * sequence flags cleared.
     */
    static BrivarenQuery unparse(
        BrivarenServer server,
        Query q,
        String col,
        boolean all)
        throws QueryNotSupportedException
    {
        BrivarenQuery uq = unparse(server, q, col, all, false, false, false);
        // The lookup and the insert share one lock, so two threads cannot both cache different but
        // equal instances.
        synchronized (queryCache) {
            // If an equal query is already cached, that earlier instance is returned, so its
            // stored encoding and hash are reused.
            BrivarenQuery cq = (BrivarenQuery) queryCache.get(uq);
            if (cq != null)
                return cq;
            else {
                queryCache.put(uq, uq);
                return uq;
            }
        }
    }

    private static final Cache queryCache = new Cache(1024, Long.MAX_VALUE);
}
