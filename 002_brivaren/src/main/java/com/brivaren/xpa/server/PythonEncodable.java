/*
 * Lets a value append its own Python-syntax text, which Python.encode and Python.prettyRepr call
 * instead of their built-in cases.
 */
package com.brivaren.xpa.server;

import java.io.Serializable;

interface PythonEncodable extends Serializable {
    void encode(StringBuffer sb);
    /**
     * Both implementations here write the indentation first, then the value.
     */
    void prettyRepr(StringBuffer sb, String indentation);
}
