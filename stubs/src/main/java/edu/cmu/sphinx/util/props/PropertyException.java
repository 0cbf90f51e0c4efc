/*
 * Stands in for edu.cmu.sphinx.util.props.PropertyException of the old configuration-manager API,
 * which is not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

/**
 * Reports a property that is not registered, registered twice, or has a value that cannot be
 * used, and any other fault in a configuration.
 */
public class PropertyException extends Exception {

    /**
     * @param configurable the component concerned, or null if none is built yet
     * @param propertyName the property concerned, or null for the configuration as a whole
     * @param message what is wrong
     */
    public PropertyException(Configurable configurable, String propertyName, String message) {
        super((configurable == null ? "" : "component " + configurable.getName() + ", ")
                + (propertyName == null ? "" : "property " + propertyName + ": ")
                + message);
    }
}
