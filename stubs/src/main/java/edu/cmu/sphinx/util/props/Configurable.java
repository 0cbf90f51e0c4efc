/*
 * Stands in for edu.cmu.sphinx.util.props.Configurable of the old configuration-manager API,
 * which is not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

/**
 * A component built by a {@link ConfigurationManager}: it is created with its no-argument
 * constructor, then registers its properties, then receives their values.
 */
public interface Configurable {

    /**
     * Registers the properties this component reads.
     * @param name the component's name in the configuration
     * @param registry where the properties are registered
     */
    void register(String name, Registry registry) throws PropertyException;

    /**
     * Gives the component its property values.
     * @param ps the values of the registered properties
     */
    void newProperties(PropertySheet ps) throws PropertyException;

    /**
     * @return the component's name in the configuration
     */
    String getName();
}
