package uk.ac.calvidor.cs.img.cohse.services;

import java.util.Map;

/**
 * The ResourceComponent interface provides methods common to all
 * components registered with the COHSE service.
 * 
 */
public interface ResourceComponent {
    
    /**
     * Initialises the ResourceComponent
     */
    public void init();
    
    /**
     * Performs any tidy up necessary prior to shutdown
     */
    public void destroy();
    
    /**
     * Gets a descriptive name for this component
     */
    public String getComponentName();
    
    /**
     * Gets a short name for this component (used for e.g. logs)
     */
    public String getShortName();
    
    /**
     * Sees if the resource is ready to function
     */
    public boolean ready();

    /**
     * Gets the status of this component.
     *
     */
    public Map getStatus();
}
