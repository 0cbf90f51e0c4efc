/*
 * Base component holding a display name, short name, debug flag and readiness flag. Properties
 * arrive in two steps: register records the configuration name and declares three properties, then
 * newProperties reads them, keeping the current names when a name property is absent. The names
 * fall back in order from an explicit value to the component name to the simple class name. The
 * message method prints only while debugging is on.
 */
package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.Configurable;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides default implementations of methods.
 * 
 * The ResourceComponent interface provides methods common to all
 * components registered with the COHSE service.
 * 
 */
public class ResourceComponentAdapter implements ResourceComponent, Configurable {
    
    //debugging and tracing to stdout
    public boolean DEBUG = false;
    
    //properties...
    private static final String PROP_COMPONENT_NAME = "component_name";
    private static final String PROP_SHORT_NAME = "short_name";

    private static final String PROP_DEBUG = "debug";
    private static final boolean PROP_DEFAULT_DEBUG = false;

    protected boolean ready;
    
    protected String componentName = null;
    protected String shortName = null;
    
    protected String configName;
    
    public ResourceComponentAdapter() {
        // init runs from the constructor, so an overriding subclass init also runs during
        // construction, e.g. one that sets componentName.
        init();
    }
    
    public void init() {
        ready = false;
    }
    
    public void destroy() {
    }
    
    public String getComponentName() {
        if (componentName != null) {
            return componentName;
        }
        return this.getClass().getSimpleName();
    }
    
    public String getShortName() {
        if (shortName != null) {
            return shortName;
        }
        if (componentName != null) {
            // Long names are cut to 14 characters plus three dots, e.g. a 20-character name
            // becomes 17 characters; names of up to 16 characters are kept whole.
            return componentName.length() > 16? componentName.substring(0, 14) + "...": componentName;
        }
        return this.getClass().getSimpleName();
    }
    
    public boolean ready() {
        return ready;
    }
    
    public void deactivate() {
        System.err.println(getComponentName() + " deactivated");
        // Clears readiness and always logs to standard error, whatever the debug setting.
        ready = false;
    }

    protected void message(String msg) {
        if (DEBUG) System.out.println(getComponentName()+": "+msg);
    }
    
    public void register(String name, Registry registry) throws PropertyException {
        // The name given here is what getName returns and what the status map reports.
        configName = name;
        
        registry.register(PROP_COMPONENT_NAME, PropertyType.STRING);
        registry.register(PROP_SHORT_NAME, PropertyType.STRING);

        registry.register(PROP_DEBUG, PropertyType.BOOLEAN);
    }

    public void newProperties(PropertySheet ps) throws PropertyException {
        setComponentName(ps);
        setShortName(ps);

        setDebug(ps);
    }
    
    private void setComponentName(PropertySheet ps) throws PropertyException {
      String name = null;
      // A missing property yields null, so a name already set, e.g. by init, is kept; a lookup
      // failure is logged and rethrown.
      try {
        name = ps.getString(PROP_COMPONENT_NAME, null);
      }
      catch (PropertyException e) {
        System.err.println("Failed to get component name");
        throw e;
      }
      if (name != null) {
        setComponentName(name);
      }
    }
    
    public void setComponentName(String aName) {
        this.componentName = aName;
    }
    
    private void setDebug(PropertySheet ps) throws PropertyException {
        // Debugging defaults to off when the property is absent.
        setDebug(ps.getBoolean(PROP_DEBUG, PROP_DEFAULT_DEBUG));
    }

    public void setDebug(boolean debugValue) {
        DEBUG = debugValue;
    }

    private void setShortName(PropertySheet ps) throws PropertyException {
      String sName = null;
      try {
        sName = ps.getString(PROP_SHORT_NAME, null);
      }
      catch (PropertyException e) {
        System.err.println("Failed to get SHORT name");
        throw e;
      }
      if (sName != null) {
        setShortName(sName);
      }
    }
    
    public void setShortName(String sName) {
        this.shortName = sName;
    }

    public String getName() {
        return configName;
    }

    /**
     * Gets the status of this component.
     *
     */
    public Map getStatus() {
      Map statusMap = new LinkedHashMap();
      // Insertion order is kept, so subclasses' extra entries follow these three; shortName here
      // is the raw field and may be null even when getShortName derives a value.
      statusMap.put("ready", ready);
      statusMap.put("shortName",shortName);
      statusMap.put("configName",configName);
      return statusMap;
    } 
}
