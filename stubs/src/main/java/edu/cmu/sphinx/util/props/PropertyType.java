/*
 * Stands in for edu.cmu.sphinx.util.props.PropertyType of the old configuration-manager API,
 * which is not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

/**
 * The kinds of value a component property can hold.
 */
public enum PropertyType {
    STRING,
    INT,
    FLOAT,
    BOOLEAN,
    COMPONENT_LIST
}
