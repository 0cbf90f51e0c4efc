/*
 * Keeps a dictionary whose keySet iterates keys in first-insertion order. put records a key in an
 * EntryOrderSet only when the superclass does not already hold it, then stores the value. Putting
 * an existing key again replaces its value but keeps its place in the order. keySet returns a
 * read-only view of that set.
 */
package com.brivaren.xpa.server;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A Map that returns the keySet() in entry order.  The entryOrder Set
 * record the entry order, so that the keySet can be returned in the
 * correct order.
 * 
 *
 */
public class EntryOrderMap extends PythonDictionary {
    ///////////////////////////////////////////////////////////////
    // Variables and constructor
    ///////////////////////////////////////////////////////////////
    private EntryOrderSet entryOrder;
    
    public EntryOrderMap() {
        this.entryOrder = new EntryOrderSet();
    }
    
    public EntryOrderMap(PythonList tupleList) {       
        if (tupleList == null)
            throw new IllegalArgumentException("null List not allowed");

        // The order set is pre-sized to the list length because each tuple adds at most one key.
        this.entryOrder = new EntryOrderSet(tupleList.size());
        addAll(tupleList);
    }

    public void addAll(PythonList tupleList) {
        if (tupleList == null)
            throw new IllegalArgumentException("null List not allowed");

        // Each element must be a PythonTuple of String and Integer. For example,
        // [("a",2),("b",5),("a",3)] yields keys a then b, with a mapped to 3.
        Iterator it = tupleList.iterator();
        while (it.hasNext()) {
            PythonTuple tuple = (PythonTuple)it.next();
            String term = (String)tuple.get(0);
            Integer countObj = (Integer)tuple.get(1);
            put(term, countObj);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////
    public Object put(Object key, Object value) {
        // The old value is read before the put so the caller gets it back, or null for a new key.
        Object prior = super.get(key);
        if (!super.containsKey(key)) {
            entryOrder.add(key);
        }
        super.put(key, value);
        return prior;
    }

    public Set keySet() {
        return Collections.unmodifiableSet(entryOrder);
    }
}
