package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.Registry;

/**
 * The <code>MeshPubMedRetrievalComponent</code> class extends the
 * <code>GoPubMedRetrievalComponent</code> class, sending its retrieval
 * requests to the <i>MeshPubMed</i> service instead.
 *
 */
public class MeshPubMedRetrievalComponent extends GoPubMedRetrievalComponent{

     public MeshPubMedRetrievalComponent() {
    }

     public void init() {
        super.init();
        componentName = "meshpubmed";
    }

    public void register(String name, Registry registry) throws PropertyException {
        super.register(name, registry);
        // This is assigned after super.register, so it replaces any value set during the
        // superclass registration.
        super.DRESDEN_PUBMED_URL = "http://gopubmed.biotec.tu-dresden.de/MeshPubMed/Search/Xml";       

        //-- no paraemters for this component
    }

}
