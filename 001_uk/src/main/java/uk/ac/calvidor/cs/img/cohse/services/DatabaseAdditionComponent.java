package uk.ac.calvidor.cs.img.cohse.services;

import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.PropertyType;
import edu.cmu.sphinx.util.props.Registry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Keeps each resource addition as a row of the table resource_addition in a database.
 * The component is ready once it is connected to the database.
 */
public class DatabaseAdditionComponent extends ResourceAdditionComponentAdapter {

    /** Property for JDBC Driver. */
    private static final String PROP_JDBC_DRIVER = "jdbc_driver";

    /** Property for JDBC URL. */
    private static final String PROP_JDBC_URL = "jdbc_url";

    /** Connection to database; null until connected. */
    private Connection databaseConnection;

    public void destroy() {
        if (databaseConnection != null) {
            try {
                databaseConnection.close();
            } catch (SQLException ex) {
                System.err.println("Failed to close Connection:" + ex.getMessage());
            }
        }
        super.destroy();
    }

    /**
     * Stores the addition.
     * @return true only if the row was stored
     */
    public boolean addAnnotation(String url, String location, String description,
            String type, String concept, String ontology) {
        String sql = "INSERT INTO resource_addition"
                + " (url, location, description, type, concept, ontology)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        try {
            PreparedStatement statement = databaseConnection.prepareStatement(sql);
            try {
                statement.setString(1, url);
                statement.setString(2, location);
                statement.setString(3, description);
                statement.setString(4, type);
                statement.setString(5, concept);
                statement.setString(6, ontology);
                return statement.executeUpdate() == 1;
            } finally {
                statement.close();
            }
        } catch (SQLException ex) {
            System.err.println("SQL Exception while adding resource: " + ex.getMessage());
            return false;
        }
    }

    public void register(String name, Registry registry) throws PropertyException {
        super.register(name, registry);
        registry.register(PROP_JDBC_DRIVER, PropertyType.STRING);
        registry.register(PROP_JDBC_URL, PropertyType.STRING);
    }

    public void newProperties(PropertySheet ps) throws PropertyException {
        super.newProperties(ps);
        try {
            // Instantiating the driver class registers it with DriverManager.
            Class.forName(ps.getString(PROP_JDBC_DRIVER, "")).newInstance();
            databaseConnection = DriverManager.getConnection(ps.getString(PROP_JDBC_URL, ""));
            ready = true;
        } catch (Exception ex) {
            System.err.println("Couldn't create database connection: " + ex.getMessage());
        }
    }
}
