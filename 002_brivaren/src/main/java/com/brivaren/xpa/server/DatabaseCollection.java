/*
 * Represents a database-kind collection by passing its constructor arguments unchanged to
 * IndexerCollection. It differs only in the admin object it hands out and in its string form. Each
 * admin call wraps this collection and the given ServerAdmin in a new DatabaseAdmin. The static
 * factory lets code build instances through CollectionFactory without calling the package-private
 * constructor directly.
 */
package com.brivaren.xpa.server;

import java.util.Locale;

public final class DatabaseCollection extends IndexerCollection
{
    DatabaseCollection(int type,
                         BrivarenServer server,
                         Locale locale,
                         String id,
                         String name,
                         boolean defaultSearch,
                         boolean defaultShow)
        { super(type, server, locale, id, name, defaultSearch, defaultShow); }

    public CollectionAdmin admin(ServerAdmin admin)
        { return new DatabaseAdmin(this, server, admin); }

    /**
     * Reads like a lookup expression, for example
     * (DatabaseCollection)<server>.getSearchCollection("id").
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(DatabaseCollection)");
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
            { return new DatabaseCollection(
                        type, server, locale, id, name, defaultSearch, defaultShow); }

    }
    static final CollectionFactory factory = new Factory();
}
