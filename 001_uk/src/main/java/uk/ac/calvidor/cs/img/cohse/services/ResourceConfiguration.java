package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.Configurable;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Configuration object of an Annotation Server */

public class ResourceConfiguration implements Configurable
{
    
	/** Name of the component */
    protected String configName;
    
    /** List of addition components */
    private Set additionComponents = new HashSet();
    
    /** List of retrieval components */
    private Set<ResourceRetrievalComponent> retrievalComponents = new HashSet<ResourceRetrievalComponent>();
    
    /** List of default retrieval components */
    private Set defaultRetrievalComponents = new HashSet();
    
    /** Cache */
    private Map cache = new HashMap();
    
    /** Database connection for caching */
    private Connection cachingDatabaseConnection = null;
    
    /** String for JDBC driver */
    private String jdbcDriver = "";
    
    /** URL for JDBC */
    private String jdbcURL = "";
    
    /** Database usage flag */
    private boolean use_database = true;
    
    /** List of addition components */
    public final static String PROP_ADDITION_COMPONENTS = "addition_components";
    /** List of retrieval components */
    public final static String PROP_RETRIEVAL_COMPONENTS = "retrieval_components";
    /** List of default retrieval components */
    public final static String PROP_DEFAULT_RETRIEVAL_COMPONENTS = "default_retrieval_components";
    /** Driver for JDBC connection */
    public final static String PROP_JDBC_DRIVER = "jdbc_driver";
    /** URL for JDBC connection */
    public final static String PROP_JDBC_URL = "jdbc_url";
    /** Flag for database usage */
    public final static String PROP_USE_DATABASE = "use_database";
    /** Flag for database usage, default */
    public final static boolean PROP_DEFAULT_USE_DATABASE = true;
    
    /**
     * @see edu.cmu.sphinx.util.props.Configurable#register(java.lang.String, edu.cmu.sphinx.util.props.Registry)
     */
    public void register(String name, Registry registry) throws PropertyException 
    {
        this.configName = name;
        registry.register(PROP_RETRIEVAL_COMPONENTS, PropertyType.COMPONENT_LIST);
        registry.register(PROP_ADDITION_COMPONENTS, PropertyType.COMPONENT_LIST);
        registry.register(PROP_DEFAULT_RETRIEVAL_COMPONENTS, PropertyType.COMPONENT_LIST);
        registry.register(PROP_JDBC_DRIVER, PropertyType.STRING);
        registry.register(PROP_JDBC_URL, PropertyType.STRING);
        registry.register(PROP_USE_DATABASE, PropertyType.BOOLEAN);
    }

    /**
     * @see edu.cmu.sphinx.util.props.Configurable#newProperties(edu.cmu.sphinx.util.props.PropertySheet)
     */
    public void newProperties(PropertySheet propertySheet) throws PropertyException 
    {
        // Initialization order matters here. Retrieval components get this configuration first.
        // The database is opened last because it needs the URL, driver and usage flag that the
        // preceding calls set.
        setRetrievalComponents(propertySheet);
        setAdditionComponents(propertySheet);
        setDefaultRetrievalComponents(propertySheet);
        setJdbcUrl(propertySheet);
        setJdbcDriver(propertySheet);
        setUseDatabase(propertySheet);
        // Does not throw on a failed connection. The failure is logged, database use is switched
        // off, and only the in-memory cache serves lookups.
        initializeDatabase();
    }
    
    /**
     * Initializes the database
     */
    public void initializeDatabase()
    {
        // When the flag is off, no connection is opened and cachingDatabaseConnection stays null.
        if(use_database)
        {
            try
            {
                connectDatabase();
            }
            catch(Exception ex)
            {
                System.err.println(ex.getMessage());
            }
        }
    }
    
    /**
     * Method for setting the database usage flag 
     * @param propertySheet
     * @throws PropertyException
     */
    private void setUseDatabase(PropertySheet propertySheet) throws PropertyException
    {
        useDatabase(propertySheet.getBoolean(PROP_USE_DATABASE,
		  PROP_DEFAULT_USE_DATABASE));
    }
    
    /**
     * Sets the database usage flag
     * @param use flag
     */
    public void useDatabase(boolean use)
    {
        use_database = use;
    }
    
    /**
     * Method for setting the databases JDBC driver string
     * @param propertySheet
     */
    private void setJdbcDriver(PropertySheet propertySheet) throws PropertyException
    {
        setJdbcDriver(propertySheet.getString(PROP_JDBC_DRIVER,""));
    }
    
    /**
     * Sets the JDBC driver 
     * @param driver 
     */
    public void setJdbcDriver(String driver)
    {
        jdbcDriver=driver;
    }
    
    /**
     * Method for setting the databases JDBC url
     * @param propertySheet
     */
    public void setJdbcUrl(PropertySheet propertySheet) throws PropertyException
    {
        setJdbcUrl(propertySheet.getString(PROP_JDBC_URL,""));
    }
    
    /**
     * Sets the JDBC url 
     * @param url 
     */
    public void setJdbcUrl(String url)
    {
        jdbcURL = url;
    }
    
    /**
     * Method for setting the components that are used by default as retrieval 
     * components
     * @param propertySheet
     */
    private void setDefaultRetrievalComponents(PropertySheet propertySheet) 
	throws PropertyException
    {
        List components = propertySheet.getComponentList(PROP_DEFAULT_RETRIEVAL_COMPONENTS,
					       ResourceRetrievalComponent.class); 
    
        // Duplicates collapse because this is a set. Unlike setRetrievalComponents, no
        // setConfiguration call is made on these components.
        for (Iterator iter = components.iterator(); iter.hasNext();)
        {
            // Only the component name is needed later, for getDefaultRetrievalComponentNames.
            ResourceComponent element = (ResourceComponent) iter.next();
        
            defaultRetrievalComponents.add(element);
        }
    }
    
    /**
     * Method for setting the components that are used as addition
     * components
     * @param propertySheet
     */
    private void setAdditionComponents(PropertySheet propertySheet) 
	throws PropertyException
    {
        List components = propertySheet.getComponentList(PROP_ADDITION_COMPONENTS,
					          ResourceAdditionComponent.class); 
    
        for (Iterator iter = components.iterator(); iter.hasNext();)
        {
            ResourceAdditionComponent element = (ResourceAdditionComponent) iter.next();
        
            additionComponents.add(element);
        }
    }
    
    /**
     * Method for setting the components that are used as retrieval 
     * components
     * @param propertySheet
     */
    private void setRetrievalComponents(PropertySheet propertySheet) 
	throws PropertyException
    {
        List components = propertySheet.getComponentList(PROP_RETRIEVAL_COMPONENTS,
					       ResourceRetrievalComponent.class); 
    
        for (Iterator iter = components.iterator(); iter.hasNext();)
        {
            // The configuration must be set before any getAnnotation call with caching on. The
            // adapter's cache lookups go through it.
            ResourceRetrievalComponent element = (ResourceRetrievalComponent) iter.next();
            
            // share configuration among the retrieval components
            element.setConfiguration(this);
            
            retrievalComponents.add(element);
        }
    }
    
    /**
     * Returns the name of the config
     * @return config name
     */
    public String getName()
    {
        return configName;
    }
    
    /**
     * Destroys all addition components
     */
    void destroyAdditionComponents()
    {
        // Components are destroyed in HashSet iteration order, which is unspecified.
        Iterator additionComponentItr = additionComponents.iterator();
        
        while(additionComponentItr.hasNext())
        {
            ResourceAdditionComponent currentAdditionComponent;
            currentAdditionComponent = (ResourceAdditionComponent) additionComponentItr.next();
            currentAdditionComponent.destroy();
        }
    }
    
    /**
     * Returns an iterator over the retrieval components
     * @return iterator
     */
    Iterator retrievalComponentIterator()
    {
        return retrievalComponents.iterator();
    }
    
    /**
     * Returns an iterator over the addition components
     * @return iterator
     */
    Iterator additionComponentIterator()
    {
        return additionComponents.iterator();
    }
    
    /**
     * Destroys all retrieval components
     */
    void destroyRetrievalComponents()
    {
        Iterator retrievalComponentItr = retrievalComponents.iterator();
        
        while(retrievalComponentItr.hasNext())
        {
            ResourceRetrievalComponent currentRetrievalComponent;
            currentRetrievalComponent = (ResourceRetrievalComponent) retrievalComponentItr.next();
            currentRetrievalComponent.destroy();
        }
    }
    
    /**
     * Test for valid retrieval components
     * @return validity
     */
    boolean isValid()
    {
        // Valid means at least one retrieval component was configured.
        return (retrievalComponents.size() > 0) ? true : false;
    }
    
    /**
     * Returns names of the default components
     * @return componentNames
     */
    String[] getDefaultRetrievalComponentNames()
    {
        // Name order follows set iteration, not the order in the property sheet.
        String[] componentNames = new String[defaultRetrievalComponents.size()];
        
        int i=0;
        for(Iterator iter = defaultRetrievalComponents.iterator();
            iter.hasNext();)
        {
            ResourceComponent component = (ResourceComponent) iter.next();
            componentNames[i++] = component.getComponentName();
        }
        
        return componentNames;
    }
    
    /**
     * Checks if an annotation is already cached.
     * @param key The key of the annotation in the cache
     * @param component The originating component
     * @return The cached annotation
     */
    
    String getCache(String key,
		    ResourceRetrievalComponent component)
    {
        // Lookup order is memory first, then database. A database hit is copied into memory so the
        // next lookup for the same key skips SQL. Null from both means a miss.
        String cachedResult = getInternalCache(key,component);
        
        if(cachedResult == null)
        {
            cachedResult = getDatabaseCache(key,component);
            if(cachedResult != null)
                putInternalCache(cachedResult,key,component);
        }
        
        return cachedResult;
    }
    
    /**
     * Checks if an annotation is already cached.
     * @param key The key of the annotation in the cache
     * @param component The originating component
     * @return The cached annotation
     */
    
    protected String getInternalCache(String key,
		    ResourceRetrievalComponent component)
    {
        // Has the side effect of creating an empty map for a component seen for the first time.
        Map componentCache = getComponentCache(component);

        return (String) componentCache.get(key);
    }

    /**
     * Returns the components cache if available, otherwise
     * creates a new cache
     * @param component
     * @return cache for the component
     */
    private Map getComponentCache(ResourceRetrievalComponent component)
    {
        // Outer map keyed by component object, inner map keyed by request key.
        Map componentCache = (Map) cache.get(component);
        if (componentCache == null) 
        {
        	componentCache = new HashMap();
        	cache.put(component, componentCache);
        }
		return componentCache;
    }
    
    /**
     * Checks if an annotation is already cached in the database.
     * @param key The key of the annotation in the cache
     * @param component The originating component
     * @return The cached annotation
     */
    
    String getDatabaseCache(String key,
		    ResourceRetrievalComponent component)
    {
        // Returns null as a miss whenever database use is off.
        if(!use_database)
            return null;
        // A missing connection switches database use off for all later calls until
        // useDatabase(true) is called.
        if(cachingDatabaseConnection == null)
        {
            System.err.println("Database Cache null: deactivating cache");
            use_database = false;
            return null;
        }
        
        String urlString = null;
        
        StringBuffer sqlBuffer = new StringBuffer();
        // Rows are matched on both key and retriever name, so each component keeps separate
        // entries for the same key.
        sqlBuffer.append("SELECT url ");
        sqlBuffer.append(" FROM url_cache");
        sqlBuffer.append(" WHERE url_key = ?");
        sqlBuffer.append(" AND retriever = ?");
        
        String sql = sqlBuffer.toString();
        
        try (PreparedStatement statement = cachingDatabaseConnection.prepareStatement(sql))
        {
            statement.setString(1, key);
            statement.setString(2, component.getComponentName());
            ResultSet rs = statement.executeQuery();
            // Only the first matching row is read.
            if (rs.next()) 
            {
                urlString = rs.getString("url");
            }
        
            rs.close();
        }
        catch (SQLException ex)
        {
            // On SQL failure the lookup counts as a miss, and a new connection is attempted. If
            // reconnecting fails, connectDatabase switches database use off.
            System.err.println("SQL Exception while retrieving annotations: "
			       + ex.getMessage());
            try
            {
                cachingDatabaseConnection.close();
                connectDatabase();
            }
            catch (SQLException e)
            {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        
        return urlString;
    }
    
    /**
     * Puts an annotation into the cache
     * @param annURL A pointer where the annotation can be found
     * @param key The key this annotation is stored under
     * @param component The retriever that was used to retrieve the annotation
     */
    protected void putInternalCache(String annURL,
			     String key,
			     ResourceRetrievalComponent component)
    {
        Map componentCache = getComponentCache(component);
        
        componentCache.put(key,annURL);
    }
    
    /**
     * Creates a database connection
     */
    private boolean connectDatabase()
    {
        try
        {
            // Loading the driver class makes it available to DriverManager. Any failure, whether
            // the driver or the connection, is logged, disables database use, and returns false.
            Class.forName(jdbcDriver).newInstance();
            
            cachingDatabaseConnection = DriverManager.getConnection(jdbcURL);
            
            return true;
        }
        catch(Exception ex)
        {
            System.err.println("Couldn't create database connection: "
			       + ex.getMessage());
            useDatabase(false);
            
            return false;
        }
    }
    
    /**
     * Puts a result into the caches
     * @param result
     * @param key
     * @param component
     */
    void putCache(String result,
		  String key,
		  ResourceRetrievalComponent component)
    {
        // Memory is written first, so the in-memory entry exists even if the database insert
        // fails.
        putInternalCache(result,key,component);
        
        putDatabaseCache(result,key,component);
    }
    
    /**
     * Puts an annotation into the cache
     * @param annURL A pointer where the annotation can be found
     * @param key The key this annotation is stored under
     * @param component The retriever that was used to retrieve the annotation
     */
    
    private void putDatabaseCache(String annURL,
			    String key,
			    ResourceRetrievalComponent component)
    {
        // annURL must not be null because length() is called on it. The adapter drops null results
        // before reaching here.
        if(!use_database)
            return;
        
        // Empty results are kept in memory only and never written to the table.
        if(annURL.length() > 0)
        {
            // No check for an existing row is made. Lookups read only the first match.
            String sql = "INSERT INTO url_cache (url_key, url, retriever)"
  		    + " VALUES (?, ?, ?)";
            
            try (PreparedStatement statement = cachingDatabaseConnection.prepareStatement(sql))
            {
                statement.setString(1, key);
                statement.setString(2, annURL);
                statement.setString(3, component.getComponentName());
                statement.executeUpdate();
            }
            catch (SQLException ex)
            {
                System.err.println("SQL Exception while adding annotation: "
		           + ex.getMessage());
                try
                {
                    cachingDatabaseConnection.close();
                    connectDatabase();
                }
                catch (SQLException e)
                {
                    System.err.println(e);
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    /**
     * Quotes for <code>text</code> for inclusion in the SQL code of a
     * prepared statement.
     */
    protected String sqlQuote(String text) 
    {
        // Doubles embedded single quotes and wraps the result, e.g. it's becomes 'it''s'.
        return "'" + replace(text, "'", "''") + "'";
    }

    /**
     * Replaces every occurrence of <code>pattern</code> in <code>text</code>
     * with <code>replacement</code>.
     */
    String replace(String text, String pattern, String replacement) 
    {
        // The pattern must be non-empty. With an empty pattern, indexOf keeps returning start and
        // the loop never ends.
        int start = 0;
        int end = 0;
        StringBuffer result = new StringBuffer();
    
        // Scans left to right without overlap: "aaa" with pattern "aa" and replacement "b" gives
        // "ba".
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
     * Returns the status of the component as Map. Contains the caching status.
     * @return status map
     */
    Map getStatus()
    {
        // LinkedHashMap keeps the status entries in insertion order.
        Map statusMap = new LinkedHashMap();
        if (cachingDatabaseConnection != null) 
        {
        	statusMap.put("cachingDatabaseConnection",cachingDatabaseConnection.toString());
        }
        statusMap.put("jdbcDriver",jdbcDriver);
        statusMap.put("jdbcURL",jdbcURL);
        
        // This counts per-component maps, not cached entries.
        statusMap.put("cacheSize", cache.size());
        
        return statusMap;
    }
    
    /**
     * Returns a set of the retrieval components registered in this 
     * configuration.
     * @return The registered retrieval components.
     */
    Set<ResourceRetrievalComponent> getRetrievalComponents()
    {
    	// Returns the live set, so changes by a caller alter this configuration.
    	return retrievalComponents;
    }
}
