package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.Serializable;

/**
 * One piece of text for the indexer, tagged with a field name, a weight and a maximum raw
 * frequency.
 */
public class IndexerText implements Serializable
{
    private String text;
    private String field;
    private int weight;
    private int maxRawFreq;

    public IndexerText(String text, String field) {
        // Defaults are weight 1 and maxRawFreq 100.
        this(text, field, 1, 100);
    }

    public IndexerText(String text, 
                       String field, 
                       int weight, 
                       int maxRawFreq)
    { 
        // Goes through the setters, so the constructor applies the same null and colon checks as
        // later updates.
        setText(text);
        setField(field);
        setWeight(weight);
        setMaxRawFreq(maxRawFreq);
    }

    /**
     * Gets the term's text.
     *
     * @return  the term's text.
     */
    public String getText() {
        return text;
    }
    /**
     * Sets the term's text.
     *
     * @param	text	the term's text value.
     * @throws	IllegalArgumentException    if <code>text</code> is
     *		<code>null</code>.
     */
    public void setText(String text) {
        if (text == null)
            throw new IllegalArgumentException("null text");
        this.text = text;
    }

    /**
     * Gets the term's field.
     *
     * @return	the term's field.
     */
    public String getField() {
        return field;
    }
    /**
     * Sets the term's field.
     *
     * @param	field	new field value.
     * @throws	IllegalArgumentException    if <code>field</code> is
     *		<code>null</code>.
     */
    public void setField(String field) {
        if (field == null)
            throw new IllegalArgumentException("null field");
        // The empty string is allowed. Any other field name must end with ':', so "title:" passes
        // and "title" throws.
        if (field.length() > 0 && field.charAt(field.length() - 1) != ':')
            throw new IllegalArgumentException(
                    "IndexerText: field name must end with colon: " + field);
        this.field = field;
    }

    /**
     * Gets the term's weight.
     *
     * @return	the term's weight.
     */
    public int getWeight() {
	return weight;
    }

    /**
     * Sets the term's weight.
     *
     * @param	weight	new weight.
     */
    public void setWeight(int weight) {
	// Not checked. Any int, including zero or a negative value, is stored.
	this.weight = weight;
    }

    /**
     * Gets the term's max raw frequency.
     *
     * @return	the term's max raw frequency.
     */
    public int getMaxRawFreq() {
	return maxRawFreq;
    }

    /**
     * Sets the term's max raw frequency.
     *
     * @param	maxRawFreq	new max raw frequency.
     */
    public void setMaxRawFreq(int maxRawFreq) {
	// Not checked. Any int is stored.
	this.maxRawFreq = maxRawFreq;
    }

    /**
     * Prints text, field, weight and maxRawFreq in constructor order.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("IndexerText(");
        Util.appendRepr(sb, text);
        sb.append(',');
        Util.appendRepr(sb, field);
        sb.append(',');
        sb.append(weight);
        sb.append(',');
        sb.append(maxRawFreq);
        sb.append(')');
        return sb.toString();
    }
}
