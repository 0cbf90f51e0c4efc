package uk.ac.calvidor.cs.img.cohse.services;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs a webapp context in Jetty on a free loopback port and sends it requests over HTTP.
 */
class Webapp {

    /**
     * The shipped database URL without its INIT script, as a person connects to it; relative to
     * the directory H2 is given by the setting h2.baseDir.
     */
    static final String DATABASE_URL = "jdbc:h2:./cohse-resource;AUTO_SERVER=TRUE;NON_KEYWORDS=VALUE";

    /**
     * Starts the shipped webapp (src/main/webapp: its web.xml and resource configuration), with
     * every outside host reached through the loopback proxy at the given port, and its database
     * new in a directory of its own under target (its server on loopback only).
     */
    static Server startShipped(int proxyPort) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        System.setProperty("h2.baseDir", Files.createTempDirectory(Path.of("target"), "database").toAbsolutePath().toString());
        System.setProperty("h2.bindAddress", "127.0.0.1");
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setThrowUnavailableOnStartupException(true);
        return start(webapp);
    }

    static Server start(WebAppContext context) throws Exception {
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    /** The body of a GET of /resource + query, or the status code when it is not 200. */
    static String get(Server jetty, String query) throws Exception {
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/resource" + query).openConnection();
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
