package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.util.Iterator;
import java.util.List;

/**
 * @summary A component that accesses the specified Taverna workflows
 *
 */
public abstract class TavernaComponent extends ResourceRetrievalComponentAdapter
{
	// 	 virtual methods
	abstract String getWorkflowName();
	/**
	 * Each invocation returned here becomes one link in the response, in list order. An empty list
	 * yields a response with no links.
	 */
	abstract List<TavernaInvocation> getTavernaInvocations(String term);
	
	// format for creating the component name from XaTK
	private static final String COMPONENT_NAME_FORMAT = "Taverna-%s";
	// format for creating the invocation description for Taverna
	private static final String INVOCATION_DESCRIPTION_FORMAT = "Taverna Workflow: %s"; 

	// name of xaTK property that specifies the URL of the CoHSE Taverna interface 
	private static final String PROP_COHSE_TAVERNA_URL = "cohse_taverna_url";
	// name of xaTK property for specifying the name of the workflow file
	private static final String PROP_WORKFLOW_FILE_NAME = "workflow_file_name";
	// name of xaTK property for specifying the path leaf for the output file created by Taverna
	private static final String PROP_OUTPUT_FILE_LEAF = "output_file_leaf";
	// names  of  parameters to  be  passed into the  Taverna workflow
	private static final String PARAM_WORKFLOW_FILE_NAME = "workflow-file-name";
	private static final String PARAM_OUTPUT_FILE_LEAF = "output-file-leaf";
	
	// URL of the CoHSE Taverna interface
	private String cohseTavernalURL = null;
	
	// name of current workflow
	private String workflowFileName = null;
	
	// leaf of the path of the workflow's output file
	private String outputFileLeafPath = null;
	
	/**
	 * @summary Class to represent a single call to Taverna (i.e. a link under a component)
	 *
	 */
	class TavernaInvocation
	{
		// link description
		private String description;
		
		// the parameters to be passed to Taverna
		private String parameters = "";

		/**
		 * @summary Defined in terms of the link title
		 * @param description
		 */
		TavernaInvocation(String description)
		{
			// The two default parameters below read the outer fields when the invocation is
			// created. Invocations must therefore be built after newProperties has run, or the
			// values are null.
			this.description = description;

			// add default parameters
			this.addParameter(PARAM_WORKFLOW_FILE_NAME, workflowFileName);
			// Values are appended without URL encoding. A null value is concatenated as the text
			// "null".
			this.addParameter(PARAM_OUTPUT_FILE_LEAF, outputFileLeafPath);
		}

		/**
		 * @summary Add a parameter to pass into Taverna
		 * 
		 * @param name
		 * @param value
		 */
		void addParameter(String name, String value)
		{
			// The first parameter starts the query string and later ones are joined with "&". For
			// example, "x" and "y" give "?workflow-file-name=x&output-file-leaf=y". The configured
			// URL must not already hold a query string.
			parameters += parameters.length() == 0 ? "?" : "&";
			parameters += name + "=" + value;
		}

		/**
		 * @summary Returns the URL that causes a Taverna workflow to be kicked off. This method assumes the
		 * 		    invocation parameters have already been added.
		 */
		String getURL()
		{
			// append all the parameters onto the end of the URL
			return cohseTavernalURL + parameters;
		}

		/**
		 * @summary Get the link description
		 */
		String getDescription()
		{
			// For example, "Blast" gives "Taverna Workflow: Blast".
			return String.format(INVOCATION_DESCRIPTION_FORMAT, this.description);
		}
	}

	/**
	 * @summary Initialise this component
	 */
	public void init()
	{
		// The parent is initialised first. The name and ready flag are set only afterwards.
		super.init();
		
		// initialise the component name
		this.componentName = this.createComponentName();
		
		// Set last, so the component is only marked ready once its name exists.
		this.ready=true;
	}

	/**
	 * @summary Register all the properties
	 */
	public void register(String name, Registry registry) throws PropertyException
	{
		super.register(name, registry);

		// register our properties
		registry.register(PROP_COHSE_TAVERNA_URL, PropertyType.STRING);
		registry.register(PROP_WORKFLOW_FILE_NAME, PropertyType.STRING);
		registry.register(PROP_OUTPUT_FILE_LEAF, PropertyType.STRING);
	}

	/**
	 * @summary Sets up the instance variables, using the properties specified in the sphinx file
	 */
	public void newProperties(PropertySheet ps) throws PropertyException
	{
		// Each missing property leaves its field null. A null base URL makes every link start with
		// "null".
		super.newProperties(ps);

		// get the URL of the Taverna CoHSE interface
		this.cohseTavernalURL = ps.getString(PROP_COHSE_TAVERNA_URL, null);
			
		// get the name of the workflow file (used to invoke and parameterise the workflow)
		this.workflowFileName = ps.getString(PROP_WORKFLOW_FILE_NAME, null);
		
		// get the leaf name of the workflow's output file
		this.outputFileLeafPath = ps.getString(PROP_OUTPUT_FILE_LEAF, null);
	}

	/**
	 *  @summary Get the links associated with the request term
	 */
	protected AnnotationResponse retrieveAnnotation(AnnotationRequest request) throws AnnotationRetrievalException
	{
		// construct and report the request
		message(request.getPageURL() + "-" + request.getConcept() + "-" + request.getOntology());
		 
		// get the term from the request
		String term = request.getTerm();
		// isRelevantTerm currently always returns true, so this path never returns nullResponse.
		return this.isRelevantTerm(term) ? this.getAnnotations(request, term) : AnnotationResponse.nullResponse;
	}
	
	/**
	 * @summary Add the links to the Annotation Response object
	 */
	private AnnotationResponse getAnnotations(AnnotationRequest request, String term) throws AnnotationRetrievalException
	{
		// initialise the annotation response
		AnnotationResponse response = request.createResponse(this);

		// add the Taverna invocations
		for (Iterator<TavernaInvocation> i = this.getTavernaInvocations(term).iterator(); i.hasNext();)
		{
			// get the next invocation
			TavernaInvocation invocation = i.next();

			// add the invocation to the response
			AnnotationLink link = response.addLink(invocation.getURL());
			
			// add the description of the invocation
			link.setDescription(invocation.getDescription());
		}

		return response;
	}
	
	/**
	 * @summary Tests if the term is sufficient to call Taverna
	 */
	private boolean isRelevantTerm(String term)
	{
		// every term is currently treated as relevant
		return true;
	}

	/**
	 * @summary Create the name of our component
	 */
	private String createComponentName()
	{
		// This calls the subclass's getWorkflowName from init, so that method must not depend on
		// anything set later. For example, "Blast" gives "Taverna-Blast".
		return String.format(COMPONENT_NAME_FORMAT, this.getWorkflowName());
	}
}
