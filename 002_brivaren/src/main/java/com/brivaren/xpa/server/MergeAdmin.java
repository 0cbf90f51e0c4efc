package com.brivaren.xpa.server;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Administrative access to a MergeCollection.
 *
 * <p> The search collections of a MergeCollection are kept in the
 * "merge_collections" value.  A merge is started with a POST to
 * "/admin/col_configgo.html" that lists each search collection
 * in a separate "cols" parameter.
 *
 * @see BrivarenCollection
 *
 */
public final class MergeAdmin extends CollectionAdmin {

    /**
     * Package-private; MergeCollection.admin creates one on each call.
     */
    MergeAdmin(MergeCollection col, BrivarenServer server,
            ServerAdmin admin) {
        super(col, server, admin);
    }

    /**
     * Gets the time between updates in seconds.
     *
     * @return the time between updates in seconds.
     */
    public int getUpdateInterval() throws IOException {
        // The server value may be any Number and is truncated to int.
        return ((Number) admin.getValue(col, "update_interval")).intValue();
    }

    /**
     * Sets the time between updates, in seconds.
     *
     * <p> If updateInterval is less than 300 seconds (5 minutes),
     * it will be 300 seconds.
     *
     * @param updateInterval the time between updates in seconds.
     * @throws IllegalArgumentException if updateInterval is less than or equal to 0.
     */
    public void setUpdateInterval(int updateInterval) throws IOException {
        if (updateInterval <= 0) {
            throw new IllegalArgumentException("updateInterval must be "
                    + "positive");
        }
        // Values from 1 to 299 are raised to 300, e.g. 60 becomes 300; larger values pass
        // unchanged.
        updateInterval = Math.max(updateInterval, 300);
        admin.setValue(col, "update_interval", new Integer(updateInterval));
    }

    /**
     * Returns the list of IDs of the search collections.
     */
    private PythonList getCollectionIDs() throws IOException {
        /*
         * The server may return the IDs either as a PythonList
         * or as a PythonTuple.
         */
        Object o = admin.getValue(col, "merge_collections");
        if (o instanceof PythonList) {
            return (PythonList) o;
        } else if (o instanceof PythonTuple) {
            // Callers add and remove IDs on the returned list and write it back, so a tuple is
            // turned into a PythonList.
            return new PythonList((PythonTuple) o);
        } else {
            // Any other value, including null, fails as ProtocolException.
            throw new ProtocolException("Unable to parse return from " +
                    "getValue()");
        }
    }

    /**
     * Returns the set of search collections.
     */
    public Collection getSearchCollections() throws IOException {
        // Results keep the order of merge_collections; each ID is cast to String, so a non-string
        // ID raises ClassCastException.
        PythonList ids = getCollectionIDs();
        PythonList cols = new PythonList(ids.size());
        Iterator i = ids.iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            cols.add(server.getSearchCollection(id));
        }
        return cols;
    }

    /**
     * Adds a search collection by ID.  The search collection must be on
     * the same server and must not be a merge collection.
     *
     * @param  ID ID of a regular collection (not a merge collection).
     * @throws IllegalArgumentException if no collection has this ID.
     * @throws IllegalArgumentException if the collection is a MergeCollection.
     */
    public void addSearchCollection(String ID) throws IOException {
        BrivarenCollection c =
                (BrivarenCollection) server.getSearchCollection(ID);
        // An unknown ID fails before anything is sent to the server.
        if (c == null) {
            throw new IllegalArgumentException("Unknown collection: " + ID);
        }
        addSearchCollection(c);
    }

    /**
     * Adds a search collection.  The search collection must be on
     * the same server and must not be a merge collection.
     *
     * @param  c regular collection (not a merge collection).
     * @throws IllegalArgumentException if c is a MergeCollection.
     * @throws IllegalArgumentException if c is not on the same
     * BrivarenServer.
     */
    public void addSearchCollection(BrivarenCollection c) throws IOException {
        // A merge collection cannot contain another one, and every member must belong to this
        // server.
        if (c instanceof MergeCollection) {
            throw new IllegalArgumentException("cannot merge a MergeCollection");
        } else if (!server.equals(c.getServer())) {
            throw new IllegalArgumentException(
                    "Merged collection must be on same BrivarenServer");
        }

        String ID = c.getID();
        // The read-modify-write of merge_collections holds this object's lock, so it only orders
        // calls made through this MergeAdmin. An ID already listed leaves the server value
        // untouched.
        synchronized (this) {
            Collection current = getCollectionIDs();
            if (current.contains(ID)) {
                return;
            }
            current.add(ID);
            admin.setValue(col, "merge_collections", current);
        }
    }

    /**
     * Removes a search collection.
     *
     * @param ID ID of the search collection to remove.
     */
    public void removeSearchCollection(String ID) throws IOException {
        synchronized (this) {
            Collection current = getCollectionIDs();

            // Removing an ID that is not listed is a no-op and sends nothing.
            if (!current.contains(ID)) {
                return;
            }
            current.remove(ID);
            admin.setValue(col, "merge_collections", current);
        }
    }

    /**
     * Removes a search collection.  The search collection must be on
     * the same server.
     *
     * @param  c search collection to remove.
     * @throws IllegalArgumentException if c is not on the same
     * BrivarenServer.
     */
    public void removeSearchCollection(BrivarenCollection c)
            throws IOException {
        // The server is checked before delegating, so a collection from another server is rejected
        // even if its ID matches one in the list.
        if (!server.equals(c.getServer())) {
            throw new IllegalArgumentException(
                    "Merged collection must be on same BrivarenServer");
        }

        removeSearchCollection(c.getID());
    }

    /**
     * Asks the server to merge the contents of the search collections
     * into this MergeCollection.
     *
     */
    public void merge() throws IOException {
        // The member IDs are fetched from the server on every call, not cached.
        StringBuffer sb = new StringBuffer(512);
        sb.append(col.ok);
        sb.append("&merge=ok");
        sb.append("&id=merge_collection_status");

        /*
         * Each search collection is passed as a separate "cols" parameter.
         */
        PythonList ids = getCollectionIDs();
        // Adds one "cols" pair per ID in merge_collections order; an empty list posts no "cols" at
        // all.
        Iterator i = ids.iterator();
        while (i.hasNext()) {
            String id = (String) i.next();
            sb.append("&cols=");
            sb.append(id);
        }
        admin.POST("/admin/col_configgo.html", sb.toString());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(MergeAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
