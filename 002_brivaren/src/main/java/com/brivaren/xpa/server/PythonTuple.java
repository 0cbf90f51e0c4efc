package com.brivaren.xpa.server;

import java.util.ArrayList;
import java.util.Collection;

/**Python-compatible tuple.
 * A tuple is a special list-like data structure used internally to simplify
 * representing lists of objects.
 */
final class PythonTuple extends ArrayList implements PythonEncodable {
    
	/**Construct an empty Tuple.
	 */
    public PythonTuple() {
        super();
    }

	/**Construct a Tuple with the specified initial capacity.
	 * @param size Capacity of the Tuple.
	 */
    public PythonTuple(int size) {
        super(size);
    }

	/**Construct a Tuple with the elements in the specified collection.
	 * @param c Collection of objects to add to Tuple.
	 */
    public PythonTuple(Collection c) {
        super(c);
    }
    
	/**Add the encoded form of this object to the StringBuffer.
	 * @param sb StringBuffer to append to.
	 */
    public void encode(StringBuffer sb) {
        // An empty tuple is written as the literal text (), with no comma.
        if (size() == 0)
            sb.append("()");
        else {
            sb.append('(');
            // Every element is followed by a comma, so a one-element tuple comes out as (x,),
            // which Python reads as a tuple and not as a parenthesised value.
            for (int i = 0; i < size(); i++) {
                Python.encode(get(i), sb);
                sb.append(',');
            }
            sb.append(')');
        }
        
    }

    /**
     * Tuples are written on a single line after the indentation, even when nested.
     */
    public void prettyRepr(StringBuffer sb, String indentation) {
        sb.append(indentation);
        encode(sb);
    }
    
	/**Return a string representation of this object.
	 */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        encode(sb);
        return sb.toString();
    }
}
