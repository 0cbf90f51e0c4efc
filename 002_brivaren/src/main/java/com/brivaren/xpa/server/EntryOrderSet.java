package com.brivaren.xpa.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * EntryOrderSet implements Set in a list implementation. To distinguish
 * from TreeSet and HashSet, this Set returns objects in insertion order.
 * 
 *
 */
class EntryOrderSet extends PythonList implements Set {
    /**
     * Duplicates are filtered by add, so this list holds each element once, in insertion order.
     */
    private List entryOrder;  // same elements as contains
    
    public EntryOrderSet() {
        entryOrder = new ArrayList();
    }
    
    public EntryOrderSet(int size) {
        entryOrder = new ArrayList(size);
    }
    
    public boolean add(Object o) {
        // Membership is tested on the inherited storage. A repeated add returns false and leaves
        // the order unchanged.
        if (super.contains(o)) {
            return false;
        } else {
            super.add(o);
            entryOrder.add(o);
            return true;
        }
    }
    
    public Iterator iterator() {
        // Iterates the insertion-order list, not the inherited storage.
        return entryOrder.iterator();
    }
}
