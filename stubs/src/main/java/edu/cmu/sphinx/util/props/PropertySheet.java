/*
 * Stands in for edu.cmu.sphinx.util.props.PropertySheet of the old configuration-manager API,
 * which is not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The property values configured for one component. Each getter takes a registered property of
 * its own type and gives the default when the configuration sets no value.
 */
public class PropertySheet {

    private final ConfigurationManager manager;

    private final Configurable owner;

    private final Registry registry;

    private final Map<String, String> values;

    private final Map<String, List<String>> lists;

    PropertySheet(ConfigurationManager manager, Configurable owner, Registry registry,
            Map<String, String> values, Map<String, List<String>> lists) {
        this.manager = manager;
        this.owner = owner;
        this.registry = registry;
        this.values = values;
        this.lists = lists;
    }

    public String getString(String name, String defaultValue) throws PropertyException {
        String value = getValue(name, PropertyType.STRING);
        return value == null ? defaultValue : value;
    }

    public int getInt(String name, int defaultValue) throws PropertyException {
        String value = getValue(name, PropertyType.INT);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new PropertyException(owner, name, "not an integer: " + value);
        }
    }

    public float getFloat(String name, float defaultValue) throws PropertyException {
        String value = getValue(name, PropertyType.FLOAT);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            throw new PropertyException(owner, name, "not a number: " + value);
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) throws PropertyException {
        String value = getValue(name, PropertyType.BOOLEAN);
        if (value == null) {
            return defaultValue;
        }
        if (value.trim().equalsIgnoreCase("true")) {
            return true;
        }
        if (value.trim().equalsIgnoreCase("false")) {
            return false;
        }
        throw new PropertyException(owner, name, "neither true nor false: " + value);
    }

    /**
     * Gives the components named in a property list, each built once by the configuration
     * manager.
     * @param name the property list
     * @param type the class every listed component must be an instance of
     * @return the components in list order; empty if the list is not configured
     */
    public List getComponentList(String name, Class type) throws PropertyException {
        checkRegistered(name, PropertyType.COMPONENT_LIST);
        List<Configurable> components = new ArrayList<Configurable>();
        List<String> componentNames = lists.get(name);
        if (componentNames == null) {
            return components;
        }
        for (String componentName : componentNames) {
            componentName = manager.resolve(componentName);
            Configurable component;
            try {
                component = manager.lookup(componentName);
            } catch (InstantiationException e) {
                throw new PropertyException(owner, name, e.getMessage());
            }
            if (component == null) {
                throw new PropertyException(owner, name, "no component named " + componentName);
            }
            if (!type.isInstance(component)) {
                throw new PropertyException(owner, name, componentName + " is not a " + type.getName());
            }
            components.add(component);
        }
        return components;
    }

    private String getValue(String name, PropertyType type) throws PropertyException {
        checkRegistered(name, type);
        String value = values.get(name);
        return value == null ? null : manager.resolve(value);
    }

    private void checkRegistered(String name, PropertyType type) throws PropertyException {
        if (registry.lookup(name) != type) {
            throw new PropertyException(owner, name, "not registered as " + type);
        }
    }
}
