package com.brivaren.xpa;

import java.net.ServerSocket;
import java.net.Socket;

import standin.brivaren.BrivarenStandIn;

/**
 * Starts the Brivaren stand-in from stubs/ in this JVM, once, on a free loopback port.
 */
public class StandIn
{
    private static int port;

    /** The stand-in's port, starting it on first call. */
    public static synchronized int port() throws Exception
    {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Thread t = new Thread(() -> {
                try {
                    BrivarenStandIn.main(new String[] {String.valueOf(port)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    Thread.sleep(50);
                }
            }
        }
        return port;
    }
}
