package com.brivaren.xpa.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**Python-compatible dictionary type.
 */                                                                              
class PythonDictionary extends HashMap implements PythonEncodable {
    
	/**Constructs a new, empty dictionary with the specified initial capacity.
	 * @param size The initial capacity.
	 */
    public PythonDictionary(int size) {
        super(size);
    }
    
	/**Constructs a new, empty dictionary with the default initial capacity.
	 */
    public PythonDictionary() {
        super();
    }
    
	/**Constructs a new dictionary based on the specified starting map.
	 */
    public PythonDictionary(Map m) {
        super(m);
    }

	/**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
    public void encode(StringBuffer sb) {
        // Entries are separated by commas, with no trailing comma. Entry order follows HashMap
        // iteration order, so it is not stable between runs or contents.
        sb.append('{');
        Iterator iterator = entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (i++ > 0) 
                sb.append(',');
            // Keys and values go through Python.encode, so a key or value of an unsupported type
            // throws RuntimeException partway through the output.
            Python.encode(entry.getKey(), sb);
            sb.append(':');
            Python.encode(entry.getValue(), sb);
        }
        sb.append('}');
    }
    
    /**
     * Each entry starts on a new line at the current indentation.
     */
    public void prettyRepr(StringBuffer sb, String indentation) {
        sb.append(indentation);
        sb.append('{');
        Iterator iterator = entrySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (i++ > 0) 
                sb.append(',');
            sb.append("\n"+indentation);
            Python.encode(entry.getKey(), sb);
            sb.append(':');
            Object value = entry.getValue();
            // A null or scalar value stays on the key's line after two spaces. A nested dictionary
            // or tuple starts on its own line, two spaces deeper.
            if (value == null || !(value instanceof PythonEncodable)) {
                sb.append("  ");
                Python.prettyRepr(value, sb,indentation+"  ");
            } else {
                sb.append("\n");
                Python.prettyRepr(value, sb,indentation+"  ");
            }
        }
        
        sb.append('}');
    }

	/**Return an encoded Python string representation of this object.
	 */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        encode(sb);
        return sb.toString();
    }
}
