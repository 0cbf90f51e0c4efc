package uk.ac.calvidor.cs.img.cohse.services;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * @summary A Taverna component with one workflow, started on the term of the request
 *
 */
public class TermTavernaComponent extends TavernaComponent
{
	// name of the workflow, part of the component name
	private static final String WORKFLOW_NAME = "Term";
	// name of the parameter that passes the term into the workflow
	private static final String PARAM_TERM = "term";

	/**
	 * @summary Returns the workflow name; called from init, so it is a constant
	 */
	String getWorkflowName()
	{
		return WORKFLOW_NAME;
	}

	/**
	 * @summary One invocation of the workflow on the term, described by the term; none without a
	 * 			term
	 */
	List<TavernaInvocation> getTavernaInvocations(String term)
	{
		List<TavernaInvocation> invocations = new ArrayList<TavernaInvocation>();
		if (term == null)
		{
			return invocations;
		}

		TavernaInvocation invocation = new TavernaInvocation(term);
		// the term is a parameter value in the link, so it is encoded
		invocation.addParameter(PARAM_TERM, URLEncoder.encode(term, StandardCharsets.UTF_8));
		invocations.add(invocation);
		return invocations;
	}
}
