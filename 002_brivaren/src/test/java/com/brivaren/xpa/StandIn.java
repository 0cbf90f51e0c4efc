package com.brivaren.xpa;

import standin.brivaren.RunningStandIn;

/**
 * Starts the Brivaren stand-in from stubs/ in this JVM, once, on a free loopback port.
 */
public class StandIn
{
    private static RunningStandIn running;

    /** The stand-in's port, starting it on first call. */
    public static synchronized int port() throws Exception
    {
        if (running == null) {
            running = RunningStandIn.start(0);
        }
        return running.port();
    }
}
