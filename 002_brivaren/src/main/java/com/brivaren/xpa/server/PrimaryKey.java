package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.Serializable;

/**Defines a primary key.
 * This object just holds the key name and key value.  Use the getter methods to
 * obtain the values.
 */
public class PrimaryKey implements Serializable {

    /**
     * Neither field is ever null: the constructor and both setters reject null with
     * IllegalArgumentException. The getters and toString can rely on this.
     */
    private String keyname;
    private String keyvalue;
	
	/**Construct a PrimaryKey with the key name and value.
	 * @param keyname The name of the primary key (e.g., "uuid").
	 * @param keyvalue The value of the primary key (e.g., "{3bd0b843-6030-446b-bccd-37c0947c803e}").
	 */
	public PrimaryKey(String keyname, String keyvalue) {
	    if (keyname == null) throw new IllegalArgumentException("null keyname");
	    if (keyvalue == null) throw new IllegalArgumentException("null keyvalue");
	    this.keyname = keyname;
	    this.keyvalue = keyvalue;
	}
	
	/** Returns the name of this primary key.
	 * @return The key name.
	 */
	public String getKeyName() {
	    return keyname;
	}
	
	/**Sets the name of this primary key.
	 * @param keyname The new key name.
	 */
	public void setKeyName(String keyname) {
		if (keyname == null) throw new IllegalArgumentException("null keyname");
		this.keyname = keyname;
	}
	
	/** Returns the value of this key.
	 * @return The key value.
	 */
    public String getKeyValue() {
        return keyvalue;
    }

	/**Sets the value of this primary key.
	 * @param keyvalue The new key value.
	 */
	public void setKeyValue(String keyvalue) {
		if (keyvalue == null) throw new IllegalArgumentException("null keyvalue");
		this.keyvalue = keyvalue;
	}

	/**Return a string representation of this object.
	 */
	public String toString() {
		// 128 is only a starting capacity; the buffer grows for longer names or values.
		StringBuffer sb = new StringBuffer(128);
		sb.append("PrimaryKey(");
		// Output has the form PrimaryKey(name,value), with each part written by Util.appendRepr.
		Util.appendRepr(sb,keyname);
		sb.append(',');
		Util.appendRepr(sb,keyvalue);
		sb.append(')');
		return sb.toString();
	}
}
