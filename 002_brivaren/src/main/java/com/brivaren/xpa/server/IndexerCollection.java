/*
 * Serves as the indexer-kind collection and the superclass of the database and exchange
 * collections, passing its constructor arguments to BrivarenCollection. Each admin call wraps this
 * collection and the given ServerAdmin in a new IndexerAdmin; subclasses override admin to return
 * their own admin type. The static factory builds plain IndexerCollection instances through
 * CollectionFactory.
 */
package com.brivaren.xpa.server;

import java.util.Locale;

public class IndexerCollection extends BrivarenCollection
{
    IndexerCollection(int type,
                         BrivarenServer server,
                         Locale locale,
                         String id,
                         String name,
                         boolean defaultSearch,
                         boolean defaultShow)
        { super(type, server, locale, id, name, defaultSearch, defaultShow); }

    public CollectionAdmin admin(ServerAdmin admin)
        { return new IndexerAdmin(this, server, admin); }

    /**
     * Reads like a lookup expression, for example
     * (IndexerCollection)<server>.getSearchCollection("id"); subclasses override this with their
     * own prefix.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(IndexerCollection)");
        sb.append(server);
        sb.append(".getSearchCollection(\"");
        sb.append(id);
        sb.append("\")");
        return sb.toString();
    }

    private static final class Factory implements CollectionFactory {
        public BrivarenCollection create(int type,
                         BrivarenServer server,
                         Locale locale,
                         String id,
                         String name,
                         boolean defaultSearch,
                         boolean defaultShow)
            { return new IndexerCollection(
                        type, server, locale, id, name, defaultSearch, defaultShow); }

    }
    static final CollectionFactory factory = new Factory();
}
