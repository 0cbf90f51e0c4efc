package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

public class ResourceRetrievalComponentAdapter extends ResourceComponentAdapter
											   implements ResourceRetrievalComponent
{
	/** Cache property */
	private static final String PROP_USE_CACHE = "caching";
	
	/** Applicable concepts list */
	private static final String PROP_APPLICABLE_CONCEPTS = "applicable_concepts";
	
	/** Applicable terms list */
	private static final String PROP_APPLICABLE_TERMS = "applicable_terms";
	
	/** Caching property default value */
	private static final boolean PROP_DEFAULT_USE_CACHE = true;
	
	/** XML Document builder */
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	/**
	 * The factory is shared by all instances. If the parser rejects either feature, the message is
	 * printed and the factory is used without it.
	 */
	static
	{
		// Keep parsed documents from pulling in external entities
		try
		{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException pce)
		{
			System.err.println(pce.getMessage());
		}
	}

	/** Caching flag */
	protected boolean caching = true;
	
	/** An associated configuration component */
	private ResourceConfiguration resourceConfiguration;
	
	/** List of applicable concepts */
	private String[] applicableConcepts = null;
	
	/** List of applicable terms */
	private String[] applicableTerms = null;

	@Override
	public void init()
	{
		super.init();
		
		// Reset to the default here; newProperties later replaces it with the property sheet
		// value.
		caching = PROP_DEFAULT_USE_CACHE;
	}
	
	/**
	 * Returns an instance of the DocumentBuilder
	 * @return document builder. <code>Null</code> if an error occured. 
	 */
	protected DocumentBuilder getDocumentBuilder()
	{
		// Each call builds a new DocumentBuilder. Callers must handle null on configuration
		// errors.
		try
		{
			return dbf.newDocumentBuilder();
		}
		catch(FactoryConfigurationError fce)
		{
			System.err.println(fce.getMessage());
		}
		catch(ParserConfigurationException pce)
		{
			System.err.println(pce.getMessage());
		}
		
		return null;
	}
	
	/**
	 * @see uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponent#getAnnotation(uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest)
	 */
	public String getAnnotation(AnnotationRequest request)
	{
		// A cache hit returns before the applicability test. A retrieval exception is printed,
		// nothing is cached, and null is returned.
		String annotation = null;
		
		// Check cache
		if (caching && (annotation=getCache(request))!= null)
		{
			message("Using Cache...");
			return annotation;
		}
		
		try
		{
			// get annotation
			AnnotationResponse response = isApplicable(request) ?
										  // retrieve annotation
										  retrieveAnnotation(request) :
										  // return a null response
										  AnnotationResponse.nullResponse;
										  
			annotation =  response.getTransmissionString();
			
			// putCache skips null and empty strings, so those requests are retrieved again each
			// time.
			if (caching)
				putCache(request, annotation);
		}
		catch (AnnotationRetrievalException e)
		{
			e.printStackTrace();
		}
		return annotation;
	}
	
	/**
	 * Retrieves an annotation for a given request.
	 * @param request The request
	 * @return A response containing the annotation.
	 */
	protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
				throws AnnotationRetrievalException
	{
		// Do some retrieval
		return AnnotationResponse.nullResponse;
	}
	
	/**
	 * This is an inner, non-static class, so an instance needs an enclosing adapter, as in
	 * adapter.new AnnotationRetrievalException(msg).
	 */
	public class AnnotationRetrievalException extends Exception
	{
		public AnnotationRetrievalException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * Generates a key for caching
	 * @param request The request
	 * @return The key
	 */
	private String getKey(AnnotationRequest request)
	{
		// The fields are concatenated without a separator, and null becomes the text "null". For
		// example, page "p", concept "C", ontology null, type "t" gives "pCnullt".
		String url,concept,ontology,type;
		url=request.getPageURL();
		concept=request.getConcept();
		ontology=request.getOntology();
		type=request.getType();
		
		return (url==null?"null":url)
	         + (concept==null?"null":concept)
	         + (ontology==null?"null":ontology)
	         + (type==null?"null":type);
	}
	
	/**
	 * Puts a result for a given request into the cache
	 * @param request The request
	 * @param result The result
	 */
	private void putCache(AnnotationRequest request,
			  			  String result)
	{
		if(result == null)
			return;
		
	    if(caching && result.length() > 0)
	    {
	    	String key = getKey(request);
	    	// Passing this makes the configuration store the entry under this component, and under
	    	// its name in the database.
	    	resourceConfiguration.putCache(result,key,this);
	    }
	}
	

	/**
	 * Tries to get a previous annotation from the cache
	 * @param request The request
	 * @return The previous result
	 */
	private String getCache(AnnotationRequest request)
	{
	    if(!caching)
	        return null;
	    
	    String key = getKey(request);
	    
	    return resourceConfiguration.getCache(key,this);
	}
	
	/**
	 * Quotes for <code>text</code> for inclusion in the SQL code of a
	 * prepared statement.
	 */
	protected String sqlQuote(String text)
	{
		// Same quoting as ResourceConfiguration.sqlQuote: it's becomes 'it''s'.
		return "'" + replace(text, "'", "''") + "'";
	}
	
	/**
	 * Replaces every occurrence of <code>pattern</code> in <code>text</code>
	 * with <code>replacement</code>.
	 */
	String replace(String text, String pattern, String replacement)
	{
		// The pattern must be non-empty, or the loop never ends. Matches are replaced left to
		// right without overlap.
		int start = 0;
		int end = 0;
		StringBuffer result = new StringBuffer();

		while ((end = text.indexOf(pattern, start)) >= 0)
		{
			result.append(text.substring(start, end));
			result.append(replacement);
			start = end + pattern.length();
		}
		result.append(text.substring(start));

		return result.toString();
	}
	
	/**
	 * Enables caching of annotations.
	 */
	public void enableCache()
	{
		caching = true;
	}
	
	/**
	 * Disables caching of annotations.
	 */
	public void disableCache()
	{
		caching = false;
	}

	/**
	 * Set an associated configuration component.
	 * @param configuration The configuration.
	 */
	public void setConfiguration(ResourceConfiguration configuration)
	{
		resourceConfiguration = configuration;
	}

	@Override
	public void register(String name, Registry registry) throws PropertyException
	{
		super.register(name, registry);

		registry.register(PROP_USE_CACHE, PropertyType.BOOLEAN);
		
		registry.register(PROP_APPLICABLE_CONCEPTS, PropertyType.STRING);
		
		registry.register(PROP_APPLICABLE_TERMS, PropertyType.STRING);
	}

	@Override
	public void newProperties(PropertySheet ps) throws PropertyException
	{
		super.newProperties(ps);

		// Caching stays on when the property is absent.
		caching = ps.getBoolean(PROP_USE_CACHE, PROP_DEFAULT_USE_CACHE);
		applicableConcepts = getListPropertyValues(ps, PROP_APPLICABLE_CONCEPTS);
		applicableTerms = getListPropertyValues(ps, PROP_APPLICABLE_TERMS);
	}
	
	/**
	 * Gets the list items of a string list
	 * @param ps The property sheet
	 * @param prop The property
	 * @return The list items array
	 * @throws PropertyException
	 */
	private String[] getListPropertyValues(PropertySheet ps, String prop)
			throws PropertyException
	{
		// Splits on commas and drops the spaces around each entry, so "A, B" yields "A" and "B".
		String list = ps.getString(prop, null);
		
		return list != null ? list.trim().split("\\s*,\\s*") : null;
	}

	@Override
	public Map getStatus()
	{
		Map statusMap = super.getStatus();
		statusMap.put("caching",caching);
		
        return statusMap;
	}
	
	/**
	 * Tests if a request is applicable to this component. A request is applicable if it
	 * is not specified in the property sheet or it is contained in one of the lists.
	 * @param request The request
	 * @return True if the request is applicable
	 */
	private boolean isApplicable(AnnotationRequest request)
	{
		// A null list means no restriction from that list. When both lists are set, the concept
		// and the term must both match.
		if (applicableConcepts != null)
		{
			// Test concepts and terms
			if (applicableTerms != null)
			{
				return isApplicableConcept(request) && isApplicableTerm(request);
			}
			else
				// Test concepts
				return isApplicableConcept(request);
		}
		else if (applicableTerms != null)
			// test terms
			return isApplicableTerm(request);
		
		return true;
	}
	
	/**
	 * Tests if the request's concept or its superconcepts are contained in the applicable concept list
	 * @param request The request
	 * @return True if one of the (super)concepts is in the list
	 */
	private boolean isApplicableConcept(AnnotationRequest request)
	{
		return isApplicableType(applicableConcepts, request.getConcept(), request.getSuperConcepts());
	}
	
	/**
	 * Tests if the request's term or its superterms are contained in the applicable term list
	 * @param request The request
	 * @return True if one of the (super)terms is in the list
	 */
	private boolean isApplicableTerm(AnnotationRequest request)
	{
		return isApplicableType(applicableTerms, request.getTerm(), request.getSuperTerms());
	}
	
	/**
	 * Tests if an item or one of its supertypes is contained in the list
	 * @param applicableTypes The list of applicable types
	 * @param itemType The type of the item
	 * @param superItemTypes The supertypes of the item
	 * @return True if the type or one of its supertypes is contained in the list
	 */
	private boolean isApplicableType(String[] applicableTypes,
									String itemType,
									String[] superItemTypes)
	{
		// superItemTypes must be non-null for Arrays.asList. itemType must be non-null because
		// containsString upper-cases it.
		List<String> applicableTypesList = Arrays.asList(applicableTypes);
		
		// Matches if the item itself, or any of its supertypes, appears in the applicable list.
		return containsString(applicableTypesList, itemType) || isCommonString(applicableTypesList,
													Arrays.asList(superItemTypes));
	}
	
	/**
	 * Tests if the two lists share at least one string, ignoring case
	 * @param sublist The first list
	 * @param list The second list
	 * @return True if a string of sublist is contained in list
	 */
	private boolean isCommonString(List<String> sublist, List<String> list)
	{
		for (Iterator<String> i = sublist.iterator(); i.hasNext();)
		{
			String s = i.next();
			
			if (containsString(list, s))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Tests if a string is contained in a string list. This is done by ignoring the case of the strings.
	 * @param list The String list
	 * @param str The String
	 * @return True if str is contained in list
	 */
	private boolean containsString(List<String> list, String str)
	{
		// Upper-casing uses the default locale, so results can differ between locales for some
		// letters.
		str = str.toUpperCase();
		
		for (Iterator<String> i = list.iterator(); i.hasNext();)
		{
			String s = i.next();
			
			if (s.toUpperCase().equals(str))
				return true;
		}
		
		return false;
	}
}
