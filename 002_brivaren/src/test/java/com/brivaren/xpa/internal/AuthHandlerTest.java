package com.brivaren.xpa.internal;

import static org.junit.Assert.assertEquals;

import com.brivaren.HTTPClient.HTTPConnection;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Test;

/**
 * Credentials held by an AuthHandler answer a server's Basic challenge, the way the guards and
 * ServerAdmin set up their connections.
 */
public class AuthHandlerTest
{
    @Test
    public void answersBasicChallengeOnlyForItsRealm() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("US-ASCII"));
        server.createContext("/", exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"admin\"");
                exchange.sendResponseHeaders(401, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            assertEquals(200, status(port, "admin"));
            // Credentials stored under another realm are not sent, so the 401 reaches the caller.
            assertEquals(401, status(port, "other"));
        } finally {
            server.stop(0);
        }
    }

    private static int status(int port, String realm) throws IOException
    {
        AuthHandler handler = new AuthHandler();
        handler.addAuthorization("http", "127.0.0.1", port, realm, "user", "secret");
        HTTPConnection connection = new HTTPConnection("http", "127.0.0.1", port);
        connection.setContext(handler);
        connection.setAllowUserInteraction(false);
        connection.setAuthHandler(handler);
        connection.removeModule(Util.cookieModule);
        connection.removeModule(Util.redirectionModule);
        try {
            return connection.Get("/", null, null).getStatusCode();
        } finally {
            connection.stop();
        }
    }
}
