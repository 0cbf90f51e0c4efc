/*
 * Empty response for requests with no result: it serializes to an empty string and throws an Error
 * if a link is added.
 */
package uk.ac.calvidor.cs.img.cohse.services;

/** 
 * Null annotation response
 */
class NullAnnotationResponse extends AnnotationResponse {
    
    public AnnotationLink addLink(String linkURL) {
        throw new Error("Method should never be invoked on null-response object");
    }
    
    public String getTransmissionString() {
        return "";
    }
    
    NullAnnotationResponse() {
        super(null, null);
    }
}
