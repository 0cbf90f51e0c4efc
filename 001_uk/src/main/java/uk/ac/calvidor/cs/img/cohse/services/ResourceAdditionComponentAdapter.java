package uk.ac.calvidor.cs.img.cohse.services;

/**
 * Base for addition components with a no-op addAnnotation.
 */
public class ResourceAdditionComponentAdapter extends ResourceComponentAdapter implements ResourceAdditionComponent {
    
    public ResourceAdditionComponentAdapter() {
    }
    
    public void init() {
        super.init();
    }
    
    /**
     * The main method by which a Resource Addition component accepts
     * resource addition information from clients.
     * This default implementation does nothing and returns true.
     *
     */
    public boolean addAnnotation(String url, String location, String description,
            String type, String concept, String ontology) {
      
        // Always reports success without storing anything, so subclasses override this to keep
        // additions.
        return true;
        
    }
}
