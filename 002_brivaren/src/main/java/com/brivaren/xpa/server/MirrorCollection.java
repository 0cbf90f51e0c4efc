/*
 * Represents a mirror collection on a server. The constructor hands all descriptive values to
 * BrivarenCollection, and admin wraps this collection in a MirrorAdmin bound to the given
 * ServerAdmin. The static factory creates instances through the CollectionFactory interface, so
 * callers need not use the constructor directly.
 */
package com.brivaren.xpa.server;

import java.util.Locale;

/**
 * A wrapper around a mirror collection on an Brivaren server.
 *
 */
public final class MirrorCollection extends BrivarenCollection {

    MirrorCollection(int type, BrivarenServer server, Locale locale,
            String id, String name, boolean defaultSearch,
            boolean defaultFetch) {
        super(type, server, locale, id, name, defaultSearch, defaultFetch);
    }

    public CollectionAdmin admin(ServerAdmin admin) {
        // Each call builds a fresh MirrorAdmin; no admin object is cached.
        return new MirrorAdmin(this, server, admin);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(MirrorCollection)");
        sb.append(server);
        // The text reads like a lookup call, for example
        // (MirrorCollection)<server>.getSearchCollection("news").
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
            return new MirrorCollection(type, server, locale, id, name,
                    defaultSearch, defaultFetch);
        }
    }
}
