package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.Serializable;

/**
 * Provides access to information about the status of a collection.  The methods
 * of this class represent a snapshot of server state.
 * 
 * @see BrivarenCollection#getStatus()
 */
public class BrivarenCollectionStatus implements Serializable {
    /**
     * A snapshot taken when it was built. Later server changes are not reflected.
     */
    BrivarenCollection collection;
    String status;
    int numActiveThreads;
    int numIndexedDocuments;

    /**
     * Reads only positions 0, 1 and 7, so the tuple needs at least 8 elements. All other positions
     * are ignored.
     */
    BrivarenCollectionStatus(BrivarenCollection collection, PythonTuple tuple) {
        this.collection = collection;
        status = (String)tuple.get(0);
        numActiveThreads = ((Number)tuple.get(1)).intValue();
        numIndexedDocuments = ((Number)tuple.get(7)).intValue();
    }

    /**
     * Gets the collection that is associated with this 
     * <code>BrivarenCollectionStatus</code>.  This is the collection
     * that was used to generate this object.
     * 
     * @return An <code>BrivarenCollection</code> object that represents
     *     the collection associated with the status.
     */
    public BrivarenCollection getCollection() {
        return collection;
    }

    /**
     * Gets the current status of the collection.
     *
     * @return the current status of the collection
	 *
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets the number of threads currently indexing or spidering this
     * collection on the server.
     *
     * @return the number of threads currently working on this collection
	 *
     */
    public int getNumActiveThreads() {
        return numActiveThreads;
    }

    /**
     * Returns the number of indexed documents in the collection.
     *
     * @return the number of documents in the collection
	 *
     */
    public int getNumIndexedDocuments() {
        return numIndexedDocuments;
    }
    
    /**
     * Returns a string representation of the value of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        // Uses the runtime class name, so a subclass prints its own name.
        sb.append(getClass().getName()+"[");
        sb.append("collection=");
        sb.append(collection);
        sb.append(" status=");
        Util.appendRepr(sb, status);
        sb.append(" numActiveThreads=");
        sb.append(numActiveThreads);
        sb.append(" numIndexedDocuments=");
        sb.append(numIndexedDocuments);
        sb.append(']');
        return sb.toString();        
    }
}
