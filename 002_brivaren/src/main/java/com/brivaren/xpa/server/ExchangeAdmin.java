/*
 * Gives an exchange collection, on top of IndexerAdmin, a poll request and a max-threads setting
 * held through the shared ServerAdmin.
 */
package com.brivaren.xpa.server;

import java.io.IOException;

public final class ExchangeAdmin extends IndexerAdmin
{
    ExchangeAdmin(ExchangeCollection col, BrivarenServer server, ServerAdmin admin)
        { super(col, server, admin); }

    public void poll() throws IOException
        { admin.POST("/admin/pollgo.html", col.ok); }


    public int getMaxThreads() throws IOException
        { return ((Number)admin.getValue(col, "maxthreads")).intValue(); }

    public void setMaxThreads(int maxThreads) throws IOException {
        // Clamps into 0..100 before storing, so 150 is stored as 100 and -1 as 0.
        maxThreads = Math.min(Math.max(maxThreads, 0), 100);
        admin.setValue(col, "maxthreads", new Integer(maxThreads));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(ExchangeAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
