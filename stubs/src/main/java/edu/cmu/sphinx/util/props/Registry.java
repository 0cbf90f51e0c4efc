/*
 * Stands in for edu.cmu.sphinx.util.props.Registry of the old configuration-manager API, which is
 * not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties one component has registered, each with its type.
 */
public class Registry {

    private final Configurable owner;

    private final Map<String, PropertyType> types = new HashMap<String, PropertyType>();

    Registry(Configurable owner) {
        this.owner = owner;
    }

    /**
     * Registers a property.
     * @param propertyName the name of the property
     * @param type the type of its value
     * @throws PropertyException if the name is already registered
     */
    public void register(String propertyName, PropertyType type) throws PropertyException {
        if (types.containsKey(propertyName)) {
            throw new PropertyException(owner, propertyName, "registered twice");
        }
        types.put(propertyName, type);
    }

    /**
     * @return the registered type of a property, or null if it is not registered
     */
    PropertyType lookup(String propertyName) {
        return types.get(propertyName);
    }
}
