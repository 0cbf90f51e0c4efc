/*
 * Annotates a concept in two database steps. getObjectIds first maps the concept to a set of
 * object ids through STAR_PROP_MV. Each id is then looked up in STAR_PROP, filtered to chosen
 * content and document types, and every matching row becomes a link built from its site name and
 * uri, titled by its title column. The single shared connection is opened during newProperties,
 * once the driver and URL have been read; the component is marked ready only when that succeeds,
 * and destroy closes it. Database errors are printed rather than thrown, so a failing query yields
 * fewer links or none.
 */
package com.sun.research.ast;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import uk.ac.calvidor.cs.img.cohse.services.AnnotationLink;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationRequest;
import uk.ac.calvidor.cs.img.cohse.services.AnnotationResponse;
import uk.ac.calvidor.cs.img.cohse.services.ResourceRetrievalComponentAdapter;

/**
 * Produces annotations derived from StarLight.
 */
public class StarLightRetrievalComponent extends ResourceRetrievalComponentAdapter {

    /** Connection to database. */
    protected Connection databaseConnection;

    /** Property for JDBC Driver. */
    private static final String PROP_JDBC_DRIVER = "jdbc_driver";

    /** Default value for JDBC Driver property. */
    private static final String PROP_DEFAULT_JDBC_DRIVER = "com.mysql.jdbc.Driver";

    /** Property for JDBC URL. */
    public static final String PROP_JDBC_URL = "jdbc_url";

    /** Default value for JDBC URL property. */
    private static final String PROP_DEFAULT_JDBC_URL = "jdbc:mysql://localhost/STAR_PROP?user=cohse&password=PASSWORD";

    /** JDBC Driver. */
    public String jdbcDriver = "";

    /** JDBC URL. */
    public String jdbcURL = "";

    public void init() {
        super.init();
        // Switches off the inherited caching flag and fixes the component name for this retriever.
        caching = false;
        componentName = "StarLight";
    }

    public void destroy() {
        // Nothing is closed if no connection was made. A failed close is printed, and the
        // superclass is still destroyed.
        if (databaseConnection != null) {
            try {
                databaseConnection.close();
                message("Database connection closed");
            } catch (Exception ex) {
                System.err
                        .println("Failed to close Connection:" + ex.getMessage());
            }
        }
        super.destroy();
    }

    protected AnnotationResponse retrieveAnnotation(AnnotationRequest request)
            throws AnnotationRetrievalException {
        // The response is created first, so a concept with no matching ids gives an empty response
        // rather than the null response.
        AnnotationResponse response = request.createResponse(this);
        Set object_ids = getObjectIds(request.getConcept());
        Iterator iter = object_ids.iterator();
        while (iter.hasNext()) {
            String object_id = (String) iter.next();
            message("Querying Database for URLs");

            // The object id is bound as a parameter. Only text/xml, PDF, HTML and plain text rows
            // with one of the eight listed document types are returned.
            String sql = "SELECT OBJECT_ID, URI, CONTENT_TYPE"
                    + ", TITLE, DOCUMENT_TYPE, SITE_NAME"
                    + " FROM STAR_PROP" + " WHERE OBJECT_ID = ?"
                    + " and "
                    + " (CONTENT_TYPE='text/xml' or CONTENT_TYPE='application/pdf'"
                    + " or CONTENT_TYPE='text/html' or CONTENT_TYPE='text/plain')"
                    + " and (DOCUMENT_TYPE='product-eol-index'"
                    + " or DOCUMENT_TYPE='datasheet'"
                    + " or DOCUMENT_TYPE='product-overview'"
                    + " or DOCUMENT_TYPE='product-features-benefits'"
                    + " or DOCUMENT_TYPE='product-detail'"
                    + " or DOCUMENT_TYPE='product-specifications'"
                    + " or DOCUMENT_TYPE='product-datasheet'"
                    + " or DOCUMENT_TYPE='white-paper')";
            message(sql);

            // A statement is prepared and closed again for each object id.
            try (PreparedStatement stmt = databaseConnection.prepareStatement(sql)) {
                stmt.setString(1, object_id);

                ResultSet rs = stmt.executeQuery();
                Map linkRefMap = new HashMap();
                while (rs.next()) {
                    String uri = rs.getString("uri");
                    String site_name = rs.getString("site_name");
                    AnnotationLink link = response
                            .addLink("http://" + site_name + uri);
                    link.setDescription(rs.getString("title"));
                }
                rs.close();
            } catch (java.sql.SQLException ex) {
                // On an SQL error the message is printed and the loop moves on to the next id,
                // keeping the links already added.
                System.err
                        .println("SQL Exception while retrieving URLs: "
                                + ex.getMessage());
            }
        }
        return response;
    }

    /**
     * Prints four columns of the current row between marker lines; the result set must already be
     * positioned on a row.
     */
    private void debug(ResultSet rs) {
        System.out.println("++++++++++++");
        try {
            System.out.println(rs.getString("uri"));
            System.out.println(rs.getString("site_name"));
            System.out.println(rs.getString("content_type"));
            System.out.println(rs.getString("document_type"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        System.out.println("++++++++++++");
    }

    private Set getObjectIds(String concept) {
        message("Querying Database for object_id");
        // The first nine characters of the concept are dropped before matching VALUE, so the
        // concept must have at least nine characters; a twelve-character concept is matched on its
        // last three.
        String databaseConcept = concept.substring(9);

        String sql = "SELECT OBJECT_ID FROM " + "STAR_PROP_MV" + " WHERE VALUE=?";
        message(sql);

        // A set keeps each object id once even when several rows share it, so no object is queried
        // twice.
        Set object_ids = new HashSet();
        try (PreparedStatement stmt = databaseConnection.prepareStatement(sql)) {
            stmt.setString(1, databaseConcept);

            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                object_ids.add(rs.getString("object_id"));
            }
            rs.close();
        } catch (java.sql.SQLException ex) {
            // On an SQL error, the ids collected so far, possibly none, are still returned.
            System.err.println("SQL Exception while retrieving object_ids: "
                    + ex.getMessage());
        }
        return object_ids;
    }

    public void register(String name, Registry registry)
            throws PropertyException {
        super.register(name, registry);
        // These two names are the ones read by setJdbcDriver and setJdbcURL.
        registry.register(PROP_JDBC_DRIVER, PropertyType.STRING);
        registry.register(PROP_JDBC_URL, PropertyType.STRING);
    }

    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);

        // Both values must be read before initializeDatabase, which connects with them straight
        // away.
        setJdbcDriver(ps);
        setJdbcURL(ps);

        initializeDatabase();
    }

    private void setJdbcDriver(PropertySheet ps) throws PropertyException {
        jdbcDriver = ps.getString(PROP_JDBC_DRIVER, PROP_DEFAULT_JDBC_DRIVER);
    }

    private void setJdbcURL(PropertySheet ps) throws PropertyException {
        jdbcURL = ps.getString(PROP_JDBC_URL, PROP_DEFAULT_JDBC_URL);
    }

    public void initializeDatabase() {
        try {
            // ready is set only when the connection opens; otherwise it keeps its earlier value,
            // and the error has already been printed.
            if (connectDatabase(jdbcDriver, jdbcURL)) {
                message("Connected to database");
                ready = true;
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    private boolean connectDatabase(String jdbcDriver, String jdbcURL) {
        try {
            // Loads and instantiates the driver class by name before DriverManager opens the URL.
            // A missing class and a refused connection both return false.
            Class.forName(jdbcDriver).newInstance();
            // Get a Connection to the database
            databaseConnection = DriverManager.getConnection(jdbcURL);
            return true;
        } catch (Exception ex) {
            System.err.println("Couldn't create database connection: "
                    + ex.getMessage());
            return false;
        }
    }

    public Map getStatus() {
        Map statusMap = super.getStatus();
        // Reports the text "null" when no connection exists, and otherwise the connection's
        // toString.
        if (databaseConnection == null) {
            statusMap.put("databaseConnection", "null");
        } else {
            statusMap.put("databaseConnection", databaseConnection.toString());
        }
        return statusMap;
    }
}
