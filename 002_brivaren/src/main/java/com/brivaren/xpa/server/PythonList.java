package com.brivaren.xpa.server;

import java.util.ArrayList;
import java.util.Collection;

/**Python-compatible list.
 * Lists read from the server, and lists of keys or rules sent to it.
 */
class PythonList extends ArrayList implements PythonEncodable {

	/**Construct an empty List.
	 */
    public PythonList() {
        super();
    }

	/**Construct a List with the specified initial capacity.
	 * @param size Capacity of the List.
	 */
    public PythonList(int size) {
        super(size);
    }

	/**Construct a List with the elements in the specified collection.
	 * @param c Collection of objects to add to List.
	 */
    public PythonList(Collection c) {
        super(c);
    }

	/**Add the encoded form of this object to the StringBuffer.
	 * @param sb StringBuffer to append to.
	 */
    public void encode(StringBuffer sb) {
        // Elements are separated by commas, with no trailing comma; the empty list is [].
        sb.append('[');
        for (int i = 0; i < size(); i++) {
            if (i > 0)
                sb.append(',');
            Python.encode(get(i), sb);
        }
        sb.append(']');
    }

    /**
     * Lists are written on a single line after the indentation, even when nested.
     */
    public void prettyRepr(StringBuffer sb, String indentation) {
        sb.append(indentation);
        encode(sb);
    }

	/**Return a string representation of this object.
	 * It is the encoded form, which is also what is sent as a request parameter.
	 */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        encode(sb);
        return sb.toString();
    }
}
