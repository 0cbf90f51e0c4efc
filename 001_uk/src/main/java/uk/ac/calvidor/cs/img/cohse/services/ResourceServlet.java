package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertyException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to provide access to resource service components.
 * 
 * See {@link AnnotationRequest} for the parameters to this servlet.
 *  
 * @see AnnotationRequest
 * @see ResourceRetrievalComponent
 * @see ResourceAdditionComponent 
 * @see ResourceConfiguration
 */

public class ResourceServlet extends HttpServlet{

    private static final String version = "1.1";
    
    private ResourceConfiguration resourceConfiguration;
    
    private ExecutorService executor;
    
    
    class CohseFuture{
        
        private Future future;
        private ResourceRetrievalComponent retriever;
        
        CohseFuture(Future aFuture, ResourceRetrievalComponent aRetriever){
            future = aFuture;
            retriever = aRetriever;
        }
        
        Future getFuture(){
            return future;
        }
        
        ResourceRetrievalComponent getRetriever(){
            return retriever;
        }
    }

    /**
     * The servlet initialisation - load the configuration file.
     * */
    public void init(ServletConfig config)
    	throws ServletException {
    	super.init(config);

        executor = Executors.newCachedThreadPool();
        
        Enumeration parameterNameEnum = getInitParameterNames();
        if (!parameterNameEnum.hasMoreElements()){
            System.err.println("ERROR: No URL was specified for the ontology service in this context's web.xml file");
            System.err.println("\t   Add a parameter with name=knowledgeService and value=the URL of the knowledge service");
            System.err.println("ERROR: No configuration document in this context's web.xml file");
            System.err.println("\t   Add a parameter with name=retrievalComponent and value=annotationRetrievalComponentClassName");
            throw new ServletException("Required initialisation parameters were not found in the web.xml file. " +
            "You must specify a URL for the ontology service and the name of at least one search source class name.");
        }
        
        boolean ontologyURLGiven = false;
        
        log("=============== Annotation Retrieval Component Servlet Initialisation ===============");
        
        //while parameters
        while (parameterNameEnum.hasMoreElements()) {
            try{
                String parameterName = (String)parameterNameEnum.nextElement();
                String parameterValue = getInitParameter(parameterName);
                log("PARAMETER: " + parameterName + " VALUE: " + parameterValue);
                //if configuration document
                if (parameterName.equals("resourceConfiguration")){
                    String configDoc = parameterValue;
                    System.out.println("resource service configuration document: "+configDoc);
                    URL configURL = getServletContext().getResource(configDoc);
                    loadConfig(configURL);
                    System.out.println("resource service configuration URL: "+configURL);
                }
                else{
                    System.err.println("ERROR: The initialisation parameter \"" + parameterName + "\" whose value is " + parameterValue + " is not recognised or used by this servlet");
                }
            }catch (Exception e){System.err.println(e.getMessage());}
        }
        //if we dont get good config data 
        if (resourceConfiguration == null || !resourceConfiguration.isValid()){
            throw new ServletException("ERROR: No class names were specified for resource service components in configuration file");
        }
    }
    
    
    /**
     * Destroy the servlet. Release components.
     */
    public void destroy(){
        resourceConfiguration.destroyRetrievalComponents();
	resourceConfiguration.destroyAdditionComponents();
    }
    
    /**
     * doGet - calls doPost
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException{
    	doPost(request, response); 
    }
    
    /**
     * doPost. Deal with the parameters and serve the annotations 
     * accordingly. 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException{
        
        String req = "";
        if (request.getParameter("request") != null){
            req = request.getParameter("request");
        }
        //set the output content type 
        response.setContentType("text/xml");
        //get a writer to server returned values back through
        PrintWriter out = response.getWriter();
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        
        if (req.indexOf("retrieve")>-1){
            retrieve(out, request);
        }
        else if (req.indexOf("singleRetrieve")>-1){
            singleRetrieve(out, request);
        }
        else if (req.indexOf("add")>-1){
            addAnnotation(out, request);
        }
        else if (req.indexOf("rcomponents")>-1){
            printReadyRetrievalComponentNames(out);
        }
        else if (req.indexOf("acomponents")>-1){
            printReadyAdditionComponentNames(out);
        }
        else if (req.indexOf("status")>-1 ||
                req.equals("")){
            response.setContentType("text/html");
            statusPanel(out, request);
        }
        else{
            out.println("<UNKNOWNREQUEST>"+escapeXml(req)+"</UNKNOWNREQUEST>");
        }
        out.close();
    }
    
    /*************** PRIVATE METHODS ***************/
    
    /**
     * Escape text so it can be written safely into XML content.
     */
    private static String escapeXml(String text){
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
    
    private void addAnnotation(PrintWriter out, HttpServletRequest request){
        
        Set<String> componentNames = getRequestedAdditionComponentNames(request);
        
        Set<ResourceAdditionComponent> readyComponents = getReadyAdditionComponents();
        Set<ResourceAdditionComponent> adders = new HashSet<ResourceAdditionComponent>();
        for(ResourceAdditionComponent adder : readyComponents){
            if (componentNames.contains(adder.getComponentName())){
                adders.add(adder);
            }
        }

        addAnnotation(adders, out, request);
    }
    
    
    /**
     * 
     * @param out
     * @param request
     */
    private void retrieve(PrintWriter out, HttpServletRequest request){
        
        //get requested components from the request
        Set<String> componentNames = getRequestedRetrievalComponentNames(request);
        //work out which components can actually be used fo the request
        Set<ResourceRetrievalComponent> readyComponents = getReadyRetrievalComponents();
        Set<ResourceRetrievalComponent> retrievers = new HashSet<ResourceRetrievalComponent>();
        //for all the components
        for(ResourceRetrievalComponent retriever : readyComponents){
            //if the component is requested and is ready
            if (componentNames.contains(retriever.getComponentName())){
                //add the component the the set that will get used for this search
                retrievers.add(retriever);
            }
        }
        //run the search
        printAnnotations(retrievers, out, request);
    }
    
    
    private Set<String> getRequestedRetrievalComponentNames(HttpServletRequest request){
        
        String[] componentNames = request.getParameterValues("component");
        if (componentNames == null){
            log("Default Component(s) will be used for retrieval");
            componentNames = resourceConfiguration.getDefaultRetrievalComponentNames();
        }
        
        Set<String> namesSet = new HashSet<String>();
        for(int i=0; i<componentNames.length; i++){
            namesSet.add(componentNames[i]);
        }
        return namesSet;
    }

    private Set<String> getRequestedAdditionComponentNames(HttpServletRequest request){
         
         String[] componentNames = request.getParameterValues("component");       
         Set<String> namesSet = new HashSet<String>();
         if (componentNames != null)
         {
            for(int i=0; i<componentNames.length; i++){
               namesSet.add(componentNames[i]);
            }
         }
         return namesSet;
     }
    
    /**
     * Run a set of annotation retrieval components for a request
     * 
     * @param retrievers
     * @param writer
     * @param request 
     */
    private void printAnnotations(Set<ResourceRetrievalComponent> retrievers, PrintWriter writer, final HttpServletRequest request){
        
        //get the query details out of the request
        final AnnotationRequest annoRequest = new AnnotationRequest(request);

        final ArrayList<CohseFuture> results = new ArrayList<CohseFuture>();                  
        
        //execute the retrieval component for each requested search source
        Iterator<ResourceRetrievalComponent> retrievalComponentItr = retrievers.iterator();
        //while there are more search sources 
        while(retrievalComponentItr.hasNext()){
            //get the next search source
            final ResourceRetrievalComponent retriever = retrievalComponentItr.next();
            FutureTask future = new FutureTask<String>(
                    new Callable<String>(){
                        public String call() throws Exception {
                            try{
                                return retriever.getAnnotation(annoRequest);
                            } catch(Exception e){
                                retriever.deactivate();
                                System.err.println(retriever + " Deactivated. Exception: " + e.getMessage());
                                throw e;
                            }
                        }   
            });            
            executor.execute(future);
            results.add(new CohseFuture(future, retriever));
        }

        //Wrap all results in the ANNOS element
        writer.println("<ANNOS>");
        
        Iterator iter = results.iterator();

        //add the returned annotations to the XML
        while (iter.hasNext()){
            CohseFuture element = ((CohseFuture) iter.next());
            Future future = element.getFuture();
            String anno = "";
            try {
                anno = (String) future.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } catch (ExecutionException ex) {
                ex.printStackTrace();
            } catch (TimeoutException ex) {
                System.err.println("TimeoutException for " + element.getRetriever());
                future.cancel(true);
            }
            writer.println(anno);
        }

        //close ANNOS element
        writer.println("</ANNOS>");

        //make sure everything is output before closing the writer 
        writer.flush();
    }
    
    /**
     * Print out the names of all components that are set up and ready to
     * be used.
     * 
     * @param writer
     */
    private void printReadyRetrievalComponentNames(PrintWriter writer){
        //start elemet for list of components
        writer.println("<COMPONENTS>");
        //get ready components
        Iterator<ResourceRetrievalComponent> componentIterator = getReadyRetrievalComponents().iterator();
        //for every component
        while (componentIterator.hasNext()){
            //get an individual component
            ResourceRetrievalComponent component = componentIterator.next();
            //write its name out to an element
            writer.print("<COMPONENT>");
            writer.print(component.getComponentName());
            writer.println("</COMPONENT>");
        }
        //end components element
        writer.println("</COMPONENTS>");
        //ensure everything is written out to server
        writer.flush();
    }

    /**
     * Works out which components from the configuration component list are
     * actually set up and ready.
     * 
     * @return
     */
    private Set<ResourceRetrievalComponent> getReadyRetrievalComponents(){
        
        //get all the components from the config document
        Iterator retrievalComponentItr = resourceConfiguration.retrievalComponentIterator();
        //init the storage of the ready components
        Set<ResourceRetrievalComponent> retrievalComponents = new HashSet<ResourceRetrievalComponent>();
        //for all components
        while (retrievalComponentItr.hasNext()){
            //get component
            ResourceRetrievalComponent component = (ResourceRetrievalComponent)retrievalComponentItr.next();
            //if it is set up and ready
            if (component.ready()){
                //add it to the set of ready components
                retrievalComponents.add(component);
            }
        }
        //return the set
        return retrievalComponents;
    }
    
    /**
     * Print out the names of all components that are set up and ready to
     * be used.
     * 
     * @param writer
     */
    private void printReadyAdditionComponentNames(PrintWriter writer){
        //start elemet for list of components
        writer.println("<COMPONENTS>");
        //get ready components
        Iterator<ResourceAdditionComponent> componentIterator = getReadyAdditionComponents().iterator();
        //for every component
        while (componentIterator.hasNext()){
            //get an individual component
            ResourceAdditionComponent component = componentIterator.next();
            //write its name out to an element
            writer.print("<COMPONENT>");
            writer.print(component.getComponentName());
            writer.println("</COMPONENT>");
        }
        //end components element
        writer.println("</COMPONENTS>");
        //ensure everything is written out to server
        writer.flush();
    }

    /**
     * Works out which components from the configuration component list are
     * actually set up and ready.
     * 
     * @return
     */
    private Set<ResourceAdditionComponent> getReadyAdditionComponents(){
        
        //get all the components from the config document
        Iterator additionComponentItr = resourceConfiguration.additionComponentIterator();
        //init the storage of the ready components
        Set<ResourceAdditionComponent> additionComponents = new HashSet<ResourceAdditionComponent>();
        //for all components
        while (additionComponentItr.hasNext()){
            //get component
            ResourceAdditionComponent component = (ResourceAdditionComponent) additionComponentItr.next();
            //if it is set up and ready
            if (component.ready()){
                //add it to the set of ready components
                additionComponents.add(component);
            }
        }
        //return the set
        return additionComponents;
    }
    
    
    
    /**
     * Print the status of a specified component. Looks into the request to
     * find the specified component.
     * @param out
     * @param request
     */
    private void componentStatus(PrintWriter out, HttpServletRequest request){
        
        ResourceComponent component = getRequestRetrievalComponent(request);
        if (component == null){
            component = getRequestAdditionComponent(request);
        }
        
        if (component != null){
            printStatus(component, out);
        }
        else{
            System.err.println("Cannot find the requested component");
        }
    }
    
    
    private ResourceRetrievalComponent getRequestRetrievalComponent(HttpServletRequest request){
        //find the name of the component and printStatus with the relevant object
        String[] components = request.getParameterValues("component");
        if (components != null && components.length > 1){
            System.err.println("More than one components in status request");
            return null;
        }
        if (components == null || components.length < 1){
            System.err.println("No components in status request");
            return null;
        }
        String componentName = components[0]; 
        //the anntoation retrieval component for the name component
        ResourceRetrievalComponent statusComponent = null;
        //get an iterator over all components
        Iterator<ResourceRetrievalComponent> componentIterator = resourceConfiguration.retrievalComponentIterator();
        //for each component
        while (componentIterator.hasNext()){
            //get a component
            ResourceRetrievalComponent component = componentIterator.next();
            //if the ocmponent has the corrct name
            if (component.getComponentName().equals(componentName)){
                //set the component to return
                statusComponent = component;
                //stop looking for one
                break;
            }
        }
        
        if (statusComponent == null){
            System.err.println("No Retrieval component of name: "+componentName);
            return null;
        }
        return statusComponent;
    }
 
    
    private ResourceAdditionComponent getRequestAdditionComponent(HttpServletRequest request){
        //find the name of the component and printStatus with the relevant object
        String[] components = request.getParameterValues("component");
        if (components.length > 1){
            System.err.println("More than one components in status request");
            return null;
        }
        if (components.length < 1){
            System.err.println("No components in status request");
            return null;
        }
        String componentName = components[0]; 
        //the annotation addition component for the name component
        ResourceAdditionComponent statusComponent = null;
        //get an iterator over all components
        Iterator<ResourceAdditionComponent> componentIterator = resourceConfiguration.additionComponentIterator();
        //for each component
        while (componentIterator.hasNext()){
            //get a component
            ResourceAdditionComponent component = componentIterator.next();
            //if the ocmponent has the corrct name
            if (component.getComponentName().equals(componentName)){
                //set the component to return
                statusComponent = component;
                //stop looking for one
                break;
            }
        }
        
        if (statusComponent == null){
            System.err.println("No Addition component of name: "+componentName);
            return null;
        }
        return statusComponent;
    }
    
    
    /**
     * Print out the status of a component
     * @param component The component to write out the status for.
     * @param out The PrintWriter to print out to
     */
    private void printStatus(ResourceComponent component, PrintWriter out){
        //start an xhtml doc type
        out.println("<!DOCTYPE html ");
        out.println("PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
        out.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        //start up the html etc
        out.println("<html>");
        out.println("<head>");
        out.println("<style>");
        out.println("a {text-decoration: none;}");
        out.println("</style>");
        out.println("</head>");
        out.println("<body bgcolor=\"#fdf5e6\" style=\"font-family:arial\">");
        out.println("<h1>Status for "+component.getComponentName()+"</h1>");
        //start teh staus table
        out.println("<table>");
        
        //write out table heading
        out.println("<tr><th>Field</th><th>Value</th></tr>");
        
        Map statusMap = component.getStatus();
        if (statusMap != null){
            //for each of the properties of the the compoennt
            for (Object key : statusMap.keySet()){
                //start table row
                out.println("<tr>");
                String col = "gray";
                //print out field name (property name)
                out.println("<td bgcolor=\""+col+"\">");
                out.println("<span style=\"background:"+col+";color:white\">"+key+"</span>");
                out.println("</td>");
                col = "yellow";
                //print out field value (property value)
                out.println("<td bgcolor=\""+col+"\">");
                out.println("<span style=\"background:"+col+";color:black\">"+statusMap.get(key)+"</span>");
                out.println("</td>");
                //end table row
                out.println("</tr>");
            }
        }
        //close table 
        out.println("</table>");
        //close everything inthe correct order 
        out.println("</body>");
        out.println("</html>");
        //make sure everything has been output
        out.flush();
    }
    
    /**
     * Print out a list of components and servlet information. 
     * Each component will be a link to the status of that component.
     * @param out
     * @param request
     */
    private void statusPanel(PrintWriter out, HttpServletRequest request){
        //if a component is named in  the status request - print named components status 
        if (request.getParameterValues("component") != null){
            componentStatus(out, request);
            return;
        }
        
        StringBuffer hrefBuffer = new StringBuffer();
        //make a link back to the servlet
        int serverPort = request.getServerPort();
        hrefBuffer.append("http://");
        hrefBuffer.append(request.getServerName());
        if (serverPort != 80){
            hrefBuffer.append(':').append(serverPort);
        }
        hrefBuffer.append(request.getContextPath());
        hrefBuffer.append(request.getServletPath());
        hrefBuffer.append("?req=status&component=");
        String statusURL = hrefBuffer.toString();

        //start xhtml document type info
        out.println("<!DOCTYPE html ");
        out.println("PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
        out.println("\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        //printout start up etc stuff
        out.println("<html>");
        out.println("<head>");
        out.println("<style>");
        out.println("a {text-decoration: none;}");
        out.println("</style>");
        out.println("</head>");
        out.println("<body bgcolor=\"#fdf5e6\" style=\"font-family:arial\">");
        out.println("<h1>COHSE Resource Server Status</h1>");
        
        //print out list of components and links to their status
        out.println("<table>");
        
        //retrieval components first
        out.println("<tr><td colspan=\"4\">Retrieval Components</td></tr>");
        
        out.println("<tr><th>Name</th><th>Class</th><th>Available</th>"+
                "<th>");
        
            
        //sort into alphabetical fashion
        Comparator annotationComponentComparator = new Comparator(){
            public int compare(Object o1, Object o2){
                ResourceRetrievalComponent ac1 = (ResourceRetrievalComponent)o1;
                ResourceRetrievalComponent ac2 = (ResourceRetrievalComponent)o2;
                return ac1.getComponentName().compareTo(ac2.getComponentName());
            }
        };
        TreeSet<ResourceRetrievalComponent> sortedSet = new TreeSet<ResourceRetrievalComponent>(annotationComponentComparator);
        sortedSet.addAll(resourceConfiguration.getRetrievalComponents());
        Iterator retrievalIterator = sortedSet.iterator();
        //loop over each annotatin source compoennt
        while (retrievalIterator.hasNext()){
            ResourceComponent component = (ResourceComponent)retrievalIterator.next();
            out.println("<tr>");
            String col = "#E8E8E8";
            //print a table cell witth a link in it to display component status
            out.println("<td bgcolor=\""+col+"\">");
            out.println("<span style=\"background:"+col+";color:white\">");
            out.println("<a href=\""+statusURL+component.getComponentName()+"\">");
            out.println(component.getComponentName());
            out.println("</a>");
            out.println("</span>");
            out.println("</td>");
            //print a table cell witth the component class in it
            col = "yellow";
            out.println("<td bgcolor=\""+col+"\">");
            out.println("<span style=\"background:"+col+";color:black\">"+
                    component.getClass().getName()+"</span>");
            out.println("</td>");
           
            col = "white";
            //print table cell with comnponent ready state
            out.println("<td bgcolor=\""+col+"\">");
            String status = component.ready()?"<span style=\"color:green\">yes</span>":
                "<span style=\"color:red\">no</span>";
            out.println(status);
            out.println("</td>");
        }
        
        //now do the addition components
        out.println("<tr><td colspan=\"4\">Addition Components</td></tr>");
        //table heading for the addition components
        out.println("<tr><th>Name</th><th>Class</th><th>Available</th>");
        Iterator additionIterator = resourceConfiguration.additionComponentIterator();
        while (additionIterator.hasNext()){
            ResourceComponent component = (ResourceComponent)additionIterator.next();
            out.println("<tr>");
            String col = "#E8E8E8";
            out.println("<td bgcolor=\""+col+"\">");
            out.println("<span style=\"background:"+col+";color:white\">");
            out.println("<a href=\""+statusURL+component.getComponentName()+"\">");
            out.println(component.getComponentName());
            out.println("</a>");
            out.println("</span>");
            out.println("</td>");
            col = "yellow";
            out.println("<td bgcolor=\""+col+"\">");
            out.println("<span style=\"background:"+col+";color:black\">"+
                    component.getClass().getName()+"</span>");
            out.println("</td>");
           
            col = "white";
            out.println("<td bgcolor=\""+col+"\">");
            String status = component.ready()?"<span style=\"color:green\">yes</span>":
                "<span style=\"color:red\">no</span>";
            out.println(status);
            out.println("</td>");
        }
        
        out.println("</table>");
        
        //status of resource configuration here
        printResourceConfigurationStatus(out);
        
        //print out information about the server that the annotation retrieval
        //servlet is running on
        String host;
        try{
            host = InetAddress.getLocalHost().getHostName()+
                " [" +InetAddress.getLocalHost().getHostAddress()+"] ";
        }catch(UnknownHostException uhe){
            host = "unknown";
        }
        out.println("<table>");
        out.println("<tr>");
        out.println("<td><span style='font-size:xx-small;'>Resource Service " +
                version+
                " running on "+host+
                " under "+getServletContext().getServerInfo()+
                "</span></td>");
        out.println("</tr>");
        out.println("<tr>");
        out.println("<td><span style='font-size:xx-small;'>"+
                new Date().toString()+
                "</span></td>");
        out.println("</tr>");
        out.println("</table>");
        
        //end document in correct order
        out.println("</body>");
        out.println("</html>");
        //ensure eveything is output
        out.flush();                
    }
    

    
    private void loadConfig(URL configURL){
        //load the configuration document and get the configuration data from it
        ConfigurationManager cm;
        try{
            //make new configuration manager
           cm = new ConfigurationManager(configURL);
           //get configuration data out of document
           resourceConfiguration = (ResourceConfiguration) cm.lookup("resource_configuration");
        }catch(IOException ioe){System.err.println("I/O error during initialization: \n   " + ioe); return;}
        catch (InstantiationException e){System.err.println("Error during initialization: \n  " + e); return;}
        catch (PropertyException e){System.err.println("Error during initialization: \n  " + e); return;}
        
        //ensure the configuration was actually found
        if (resourceConfiguration == null){
            System.err.println("Can't find resourceConfiguration in " + configURL );
            return;
        }
    }

    private void addAnnotation(Set<ResourceAdditionComponent> adders, PrintWriter writer, final HttpServletRequest request){
    
       String url = request.getParameter("url");
       String location = request.getParameter("location");
       String description = request.getParameter("description");
       String type = request.getParameter("type");
       String concept = request.getParameter("concept");
       String ontology = request.getParameter("ontology");
                
       writer.println("<ANNOS>");
        
       //loop over each annotation addition component and add it
        Iterator<ResourceAdditionComponent> additionComponentItr = adders.iterator();
        //while there are more addition components 
        while(additionComponentItr.hasNext()){
            ResourceAdditionComponent adder = additionComponentItr.next();
            boolean success = adder.addAnnotation(url, location, description, type, concept, ontology);
            writer.write(success ? "success" : "fail");
        }
        
        writer.println("</ANNOS>");
        
        //make sure everything is output before closing the writer 
        writer.flush();
    }

    /**
     * Print out a table of the properties of the resource configuration
     * 
     * @param out
     */
    private void printResourceConfigurationStatus(PrintWriter out) {
                
        //get the properties from the resource configuration
        Map statusMap = resourceConfiguration.getStatus();

        out.println("<h1>Status for Resource Configuration</h1>");
        //start teh staus table
        out.println("<table>");

        //write out table heading
        out.println("<tr><th>Field</th><th>Value</th></tr>");

        //for each of the properties of the the compoennt
        for (Object key : statusMap.keySet()){
                //start table row
                out.println("<tr>");
                String col = "gray";
                //print out field name (property name)
                out.println("<td bgcolor=\""+col+"\">");
                out.println("<span style=\"background:"+col+";color:white\">"+key+"</span>");
                out.println("</td>");
                col = "yellow";
                //print out field value (property value)
                out.println("<td bgcolor=\""+col+"\">");
                out.println("<span style=\"background:"+col+";color:black\">"+statusMap.get(key)+"</span>");
                out.println("</td>");
                //end table row
                out.println("</tr>");
        }

        //close table 
        out.println("</table>");

        
    }
    
    /**
     * Run the single annotation retrieval component named in the request
     * 
     * @param out
     * @param request 
     */
    private void singleRetrieve(PrintWriter out, HttpServletRequest request){
        
        ResourceRetrievalComponent retriever = getRequestRetrievalComponent(request);
        String anno = retriever == null ? "" : retriever.getAnnotation(new AnnotationRequest(request));
        out.println("<ANNOS>");
        out.println(anno);
        out.println("</ANNOS>");
        
        out.flush();
    }
    
}
