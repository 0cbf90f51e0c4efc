/*
 * Represents a merge collection on a server. The constructor hands all descriptive values to
 * BrivarenCollection, and admin wraps this collection in a MergeAdmin bound to the given
 * ServerAdmin. The static factory creates instances through the CollectionFactory interface, so
 * callers outside this class need not use the constructor directly.
 */
package com.brivaren.xpa.server;

import java.util.Locale;

/**
 * A wrapper around a merge collection on an Brivaren server.
 *
 * @see BrivarenCollection
 * @see BrivarenServer
 *
 */
public final class MergeCollection extends BrivarenCollection {

    MergeCollection(int type, BrivarenServer server, Locale locale,
            String id, String name, boolean defaultSearch,
            boolean defaultFetch) {
        super(type, server, locale, id, name, defaultSearch, defaultFetch);
    }

    public CollectionAdmin admin(ServerAdmin admin) {
        // Each call builds a fresh MergeAdmin; no admin object is cached.
        return new MergeAdmin(this, server, admin);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(MergeCollection)");
        sb.append(server);
        // The text reads like a lookup call, for example
        // (MergeCollection)<server>.getSearchCollection("news").
        sb.append(".getSearchCollection(\"");
        sb.append(id);
        sb.append("\")");
        return sb.toString();
    }

    ////////////////////////////////////////////////////////////////
    //
    //  CollectionFactory
    //
    ////////////////////////////////////////////////////////////////

    static final CollectionFactory factory = new Factory();

    private static final class Factory implements CollectionFactory {
        public BrivarenCollection create(int type, BrivarenServer server,
                Locale locale, String id, String name,
                boolean defaultSearch, boolean defaultFetch) {
            // Passes every argument through unchanged.
            return new MergeCollection(type, server, locale, id, name,
                    defaultSearch, defaultFetch);
        }
    }
}
