package com.brivaren.xpa.server;

/**Python-compatible data type management.
 * This class contains routines for encoding data values in a way that is compatible with
 * the Python programming language.  The supported object types are:
 * <ul><li> PythonEncodable - encodes itself
 *     <li> String - becomes "quoted_string"
 *     <li> Integer - becomes "number"
 *     <li> Float - becomes "number"
 *     <li> null - becomes "None"
 * </ul>
 */
final class Python {

    /**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param i The value to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
	 static void encode(int i, StringBuffer sb) {
        sb.append(""+i);
    }
    
    /**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param f The value to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
    static void encode(float f, StringBuffer sb) {
        sb.append(""+f);
    }
    
    final static char[] digits = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	/**Encode the specified string as a quoted Python string and append to the specified StringBuffer.
	 * If a character of 127 or above is found, the output is restarted as a unicode string.
	 * @param s The String to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
    static void encode(String s, StringBuffer sb) {
        // A null string is written as None rather than as a quoted string.
        if (s != null) {
            final char[] digits = Python.digits;
            boolean unicode = false;
    	    final int slength = s.length();
    	    // Remembers where this string's output starts, so it can be rewound if the string
    	    // turns out to need unicode form.
    	    final int sblength = sb.length();
    	    sb.append('"');
    	    for (int i = 0; i < slength; i++) {
    	        char c = s.charAt(i);
    	        int b = (int) c;
    	        // Control characters become three-digit octal escapes. For example, tab (9) gives
    	        // 9>>6=0, (9>>3)&7=1 and 9&7=1, so it is written as \011.
    	        if (b <= 31) {
    	            sb.append('\\');
    	            sb.append(digits[(b >> 6) & 07]);
    	            sb.append(digits[(b >> 3) & 07]);
    	            sb.append(digits[b & 07]);
    	        } else if (b >= 127) {
    	            
                    // On the first character of 127 or above, everything written for this string
                    // is discarded. The output restarts as u" and the loop resets to index 0, so
                    // every character is encoded again in unicode mode. Each string is restarted
                    // at most once.
                    if (!unicode) {
                        sb.setLength(sblength);
                        sb.append('u');
                        sb.append('"');
                        i = -1;
                        unicode = true;
                    } else if (b <= 255) {
                        sb.append('\\');
                        sb.append(digits[(b >> 6) & 07]);
                        sb.append(digits[(b >> 3) & 07]);
                        sb.append(digits[b & 07]);
                    } else {
                        sb.append('\\');
                        sb.append('u');
                        sb.append(digits[(b >> 12) & 0xF]);
                        sb.append(digits[(b >> 8) & 0xF]);
                        sb.append(digits[(b >> 4) & 0xF]);
                        sb.append(digits[b & 0xF]);
                    }
                } else {
    	            // Quote and backslash are escaped so the string literal is not ended early or
    	            // misread.
    	            if (c == '"' || c == '\\')
    	                sb.append('\\');
    	            sb.append(c);
    	        }
    	    }
    	    sb.append('"');
        } else
            sb.append("None");
    }
    
    
	/**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param i The Integer to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
    static void encode(Integer i, StringBuffer sb) {
        if (i == null)
            sb.append("None");
        else
            encode(i.intValue(),sb);
    }
    
	/**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param f The Float to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              

    static void encode(Float f, StringBuffer sb) {
        if (f == null) 
            sb.append("None");
        else
            encode(f.floatValue(),sb);
    }
    
    
	/**Encode the specified data in a Python-compatible format and append to the specified StringBuffer.
	 * @param o The Object to be encoded.
	 * @param sb The StringBuffer to add to.
	 */                                                                              
    static void encode(Object o, StringBuffer sb) {
        // A PythonEncodable is checked first so that it writes itself. Any type not listed here
        // throws RuntimeException.
        if (o == null)
            sb.append("None");
        else if (o instanceof PythonEncodable) 
            ((PythonEncodable) o).encode(sb);
        else if (o instanceof String) 
            encode((String) o,sb);
        else if (o instanceof Integer)
            encode((Integer) o,sb);
        else if (o instanceof Float)
            encode((Float) o, sb);
        else
            throw new RuntimeException("cannot Python encode: "+o);
    }
    
    
	/**Encode the specified data in a Python-compatible, indented format and append to the specified StringBuffer.
	 * @param o The Object to be encoded.
	 * @param sb The StringBuffer to add to.
	 * @param indentation The indentation to prefix the value with.
	 */                                                                              
    static void prettyRepr(Object o, StringBuffer sb, String indentation) {
        // Scalars get the indentation followed by their compact form. A PythonEncodable writes its
        // own indentation.
        if (o == null) {
            sb.append(indentation);
            sb.append("None");
        } else if (o instanceof PythonEncodable) {
            ((PythonEncodable) o).prettyRepr(sb, indentation);
        } else if (o instanceof String) {
            sb.append(indentation);
            encode((String) o,sb);
        } else if (o instanceof Integer) {
            sb.append(indentation);
            encode((Integer) o,sb);
        } else if (o instanceof Float) {
            sb.append(indentation);
            encode((Float) o, sb);
        } else
            throw new RuntimeException("cannot Python encode: "+o);
    }
        
	/**Encode the specified data in a Python-compatible format and return as a String.
	 * @param o The Object to be encoded.
	 * @return The specified object, encoded in Python.
	 */                                                                              
    static String encode(Object o) {
        StringBuffer sb = new StringBuffer(128);
        encode(o,sb);
        return sb.toString();
    }
    
	/**Encode the specified data in a Python-compatible format and return as a "pretty" String.
	 * @param o The Object to be encoded.
	 * @return The specified object, encoded in Python.
	 */                                                                              
    static String prettyRepr(Object o) {
        StringBuffer sb = new StringBuffer(128);
        prettyRepr(o,sb,"");
        return sb.toString();
    }
}
