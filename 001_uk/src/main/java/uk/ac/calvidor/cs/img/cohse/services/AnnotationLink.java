package uk.ac.calvidor.cs.img.cohse.services;

/**
 * One resource found for a request: a link and, if known, its description.
 * 
 * @see AnnotationResponse#addLink(String)
 */
public class AnnotationLink {

    private String url;
    private String description;

    AnnotationLink(String linkURL) {
        url = linkURL;
    }

    /**
     * Sets the text describing the linked resource.
     */
    public void setDescription(String linkDescription) {
        description = linkDescription;
    }

    String getURL() {
        return url;
    }

    /** @return the description, or null if none was set */
    String getDescription() {
        return description;
    }
}
