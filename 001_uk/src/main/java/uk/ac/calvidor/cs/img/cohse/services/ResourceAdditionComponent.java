package uk.ac.calvidor.cs.img.cohse.services;

/**
 * A Resource Addition Component accepts resource additions
 * received from clients.
 *
 */
public interface ResourceAdditionComponent extends ResourceComponent {
    
    /**
     * Receives one resource addition from a client; the boolean reports the outcome.
     */
    public boolean addAnnotation(String url, String location, String description,
            String type, String concept, String ontology);

}
