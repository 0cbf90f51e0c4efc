/*
 * Stands in for edu.cmu.sphinx.util.props.ConfigurationManager of the old configuration-manager
 * API, which is not served in this form. Written from the calls the resource service makes.
 */
package edu.cmu.sphinx.util.props;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a configuration document and builds the components it names, each once, on first
 * lookup.
 * <p>
 * The document has the root <code>&lt;config&gt;</code>. Each
 * <code>&lt;component name="N" type="class"&gt;</code> holds
 * <code>&lt;property name="p" value="v"/&gt;</code> elements and
 * <code>&lt;propertylist name="l"&gt;&lt;item&gt;N2&lt;/item&gt;...&lt;/propertylist&gt;</code>
 * elements whose items name other components. A <code>&lt;property&gt;</code> directly under the
 * root sets a global value, written <code>${name}</code> in other values.
 */
public class ConfigurationManager {

    /** What the document says about one component. */
    private static class ComponentDescription {
        String className;
        Map<String, String> values = new HashMap<String, String>();
        Map<String, List<String>> lists = new HashMap<String, List<String>>();
    }

    private final Map<String, String> globalProperties = new HashMap<String, String>();

    private final Map<String, ComponentDescription> descriptions = new HashMap<String, ComponentDescription>();

    private final Map<String, Configurable> components = new HashMap<String, Configurable>();

    /**
     * Reads a configuration document.
     * @param url where the document is
     * @throws IOException if it cannot be read or is not well-formed XML
     * @throws PropertyException if it is not a configuration or names a component twice
     */
    public ConfigurationManager(URL url) throws IOException, PropertyException {
        Element root;
        InputStream in = url.openStream();
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in, url.toString()).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException(url + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
        if (!root.getTagName().equals("config")) {
            throw new PropertyException(null, null, url + " has the root <" + root.getTagName() + ">, not <config>");
        }
        for (Element element : childElements(root)) {
            if (element.getTagName().equals("property")) {
                globalProperties.put(element.getAttribute("name"), element.getAttribute("value"));
            } else if (element.getTagName().equals("component")) {
                String name = element.getAttribute("name");
                if (descriptions.containsKey(name)) {
                    throw new PropertyException(null, null, "component " + name + " is configured twice in " + url);
                }
                descriptions.put(name, describe(element));
            }
        }
    }

    private static ComponentDescription describe(Element componentElement) {
        ComponentDescription description = new ComponentDescription();
        description.className = componentElement.getAttribute("type");
        for (Element element : childElements(componentElement)) {
            if (element.getTagName().equals("property")) {
                description.values.put(element.getAttribute("name"), element.getAttribute("value"));
            } else if (element.getTagName().equals("propertylist")) {
                List<String> items = new ArrayList<String>();
                for (Element item : childElements(element)) {
                    if (item.getTagName().equals("item")) {
                        items.add(item.getTextContent().trim());
                    }
                }
                description.lists.put(element.getAttribute("name"), items);
            }
        }
        return description;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> children = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * Gives the named component. The first lookup builds it with its no-argument constructor,
     * then calls its <code>register</code> and <code>newProperties</code>; later lookups give
     * the same instance.
     * @param name the component's name in the configuration
     * @return the component, or null if the configuration names no such component
     * @throws InstantiationException if its class cannot be loaded or instantiated, or is not
     *         {@link Configurable}
     * @throws PropertyException if the component rejects its properties
     */
    public Configurable lookup(String name) throws InstantiationException, PropertyException {
        Configurable component = components.get(name);
        if (component != null) {
            return component;
        }
        ComponentDescription description = descriptions.get(name);
        if (description == null) {
            return null;
        }
        Object instance;
        try {
            instance = Class.forName(description.className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            InstantiationException failure = new InstantiationException(
                    "cannot build component " + name + " of type " + description.className + ": " + e);
            failure.initCause(e);
            throw failure;
        }
        if (!(instance instanceof Configurable)) {
            throw new InstantiationException(
                    "component " + name + ": " + description.className + " is not Configurable");
        }
        component = (Configurable) instance;
        components.put(name, component);
        Registry registry = new Registry(component);
        component.register(name, registry);
        component.newProperties(new PropertySheet(this, component, registry, description.values, description.lists));
        return component;
    }

    /**
     * Replaces each <code>${name}</code> in a value by the global property of that name.
     * @throws PropertyException if no global property has that name
     */
    String resolve(String value) throws PropertyException {
        StringBuilder result = new StringBuilder();
        int start = 0;
        int open;
        while ((open = value.indexOf("${", start)) >= 0 && value.indexOf('}', open) >= 0) {
            int close = value.indexOf('}', open);
            String name = value.substring(open + 2, close);
            String globalValue = globalProperties.get(name);
            if (globalValue == null) {
                throw new PropertyException(null, name, "no global property of this name for " + value);
            }
            result.append(value, start, open).append(globalValue);
            start = close + 1;
        }
        return result.append(value.substring(start)).toString();
    }
}
