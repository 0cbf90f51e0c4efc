package uk.ac.calvidor.cs.img.cohse.services;

/**
 * The adapter's cache calls go through the configuration, so setConfiguration must be called
 * before getAnnotation is used with caching on.
 */
public interface ResourceRetrievalComponent extends ResourceComponent
{
    /**
     * Retrieve an annotation for the given request.
     * @param request The request identifying concept and resource.
     * @return a string representing the retrieved annotation
     */
    public String getAnnotation(AnnotationRequest request);

    /**
     * Deactivates this component, i.e. it shouldn't be used anymore for 
     * retrieval.
     */
    public void deactivate();
    
    /**
     * Sets a configuration to be used by the retrieval component.
     * @param resourceConfiguration The configuration component.
     */
    public void setConfiguration(ResourceConfiguration resourceConfiguration);
 }
