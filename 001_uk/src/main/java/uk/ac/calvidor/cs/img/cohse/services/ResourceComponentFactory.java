package uk.ac.calvidor.cs.img.cohse.services;

/**
 * Builds specific retrieval and addition components.
 * 
 */public class ResourceComponentFactory {
    
    /**
     * Create a specific annotation retrieval component, given the
     * full class name.
     */
    public static ResourceRetrievalComponent getAnnotationRetrievalComponentInstance(String className)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
      // className must be fully qualified, and newInstance needs a public no-argument constructor.
      Class annotationRetrievalComponentClass = Class.forName(className);
      // A class not implementing the interface fails with ClassCastException, not a declared
      // exception. Adapter subclasses run init here, before properties are loaded.
      ResourceRetrievalComponent retrievalComponent = (ResourceRetrievalComponent)annotationRetrievalComponentClass.newInstance();
      return retrievalComponent;
    }
    
    /**
     * Create a specific annotation addition component, given the
     * full class name.
     */
    public static ResourceAdditionComponent getAnnotationAdditionComponentInstance(String className)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
      Class annotationAdditionComponentClass = Class.forName(className);
      // Same rules as the retrieval factory: a fully qualified name, a no-argument constructor,
      // and ClassCastException on the wrong type.
      ResourceAdditionComponent additionComponent = (ResourceAdditionComponent)annotationAdditionComponentClass.newInstance();
      return additionComponent;
    }    
    
}
