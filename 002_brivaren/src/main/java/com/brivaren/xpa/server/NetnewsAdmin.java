package com.brivaren.xpa.server;

import java.io.IOException;

/**
 * Administrative access to a NetnewsCollection.
 *
 */
public final class NetnewsAdmin extends IndexerAdmin {

    NetnewsAdmin(NetnewsCollection col, BrivarenServer server,
            ServerAdmin admin) {
        super(col, server, admin);
    }

    /**
     * Same request as MirrorAdmin.poll: a POST to /admin/pollgo.html whose body is col.ok.
     */
    public void poll() throws IOException {
        admin.POST("/admin/pollgo.html", col.ok);
    }

    /**
     * Returns the limit to the number of threads.
     */
    public int getMaxThreads() throws IOException {
        // The server value may be any Number and is truncated to int.
        return ((Number) admin.getValue(col, "maxthreads")).intValue();
    }

    /**
     * Sets the limit to the number of threads,
     * a value between 0 and 100 inclusive.
     * Values outside this range are clamped to it.
     *
     * @param maxThreads an integer between 0 and 100 (inclusive).
     */
    public void setMaxThreads(int maxThreads) throws IOException {
        // Out-of-range values are clamped, not rejected: -5 becomes 0 and 150 becomes 100.
        maxThreads = Math.min(Math.max(maxThreads, 0), 100);
        admin.setValue(col, "maxthreads", new Integer(maxThreads));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(NetnewsAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
