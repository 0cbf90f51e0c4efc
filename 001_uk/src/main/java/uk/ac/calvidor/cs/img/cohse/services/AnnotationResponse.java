package uk.ac.calvidor.cs.img.cohse.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The links one retrieval component found for a request. It is sent as one line of XML naming
 * the component, the concept and the term, e.g.
 * <pre>
 * &lt;ANNO component="Yahoo" concept="..." term="..."&gt;&lt;LINK url="..." description="..."/&gt;&lt;/ANNO&gt;
 * </pre>
 * Absent values leave out their attribute.
 */
public class AnnotationResponse {

    /** The response of a component that has nothing to say: it is sent as nothing at all. */
    public static final AnnotationResponse nullResponse = new NullAnnotationResponse();

    /** An entity or character reference, which is kept as it is. */
    private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

    private AnnotationRequest request;
    private ResourceRetrievalComponent component;
    private List<AnnotationLink> links = new ArrayList<AnnotationLink>();

    AnnotationResponse(AnnotationRequest aRequest, ResourceRetrievalComponent aComponent) {
        request = aRequest;
        component = aComponent;
    }

    /**
     * Adds a link to the response.
     * @param linkURL the link
     * @return the new link, to set its description
     */
    public AnnotationLink addLink(String linkURL) {
        AnnotationLink link = new AnnotationLink(linkURL);
        links.add(link);
        return link;
    }

    /**
     * @return the response as one line of XML
     */
    public String getTransmissionString() {
        StringBuilder xml = new StringBuilder("<ANNO");
        appendAttribute(xml, "component", component.getComponentName());
        appendAttribute(xml, "concept", request.getConcept());
        appendAttribute(xml, "term", request.getTerm());
        xml.append(">");
        for (AnnotationLink link : links) {
            xml.append("<LINK");
            appendAttribute(xml, "url", link.getURL());
            appendAttribute(xml, "description", link.getDescription());
            xml.append("/>");
        }
        return xml.append("</ANNO>").toString();
    }

    /**
     * Appends an attribute unless its value is null. Components hand over URLs and descriptions
     * some raw, some escaped already, so an ampersand that starts a reference is kept, and
     * everything outside ASCII becomes a character reference.
     */
    private static void appendAttribute(StringBuilder xml, String name, String value) {
        if (value == null) {
            return;
        }
        xml.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1)) {
            int c = value.codePointAt(i);
            if (c == '&') {
                xml.append(REFERENCE.matcher(value).region(i, value.length()).lookingAt() ? "&" : "&amp;");
            } else if (c == '<') {
                xml.append("&lt;");
            } else if (c == '>') {
                xml.append("&gt;");
            } else if (c == '"') {
                xml.append("&quot;");
            } else if (c > 127) {
                xml.append("&#").append(c).append(';');
            } else {
                xml.append((char) c);
            }
        }
        xml.append('"');
    }
}
