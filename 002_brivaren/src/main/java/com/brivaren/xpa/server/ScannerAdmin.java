/*
 * Starts scanning work for a scanner collection: rescan maps its two flags to a mode and posts it,
 * with the collection's ok value, to /admin/scango.html.
 */
package com.brivaren.xpa.server;

import java.io.IOException;

public final class ScannerAdmin extends IndexerAdmin {

    ScannerAdmin(ScannerCollection col, BrivarenServer server,
            ServerAdmin admin) {
        super(col, server, admin);
    }

    /**
     * Starts spidering and/or indexing.
     */
    public void rescan(boolean rescan, boolean reindex) throws IOException {
        // true,true gives "si"; true,false gives "s"; false,true gives "i"; both false sends
        // nothing.
        String mode = rescan ? (reindex ? "si" : "s") : (reindex ? "i" : null);
        if (mode == null) {
            return;
        }
        admin.POST("/admin/scango.html", col.ok + "&mode=" + mode);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(ScannerAdmin)(").append(col).append(").admin(")
                .append(admin).append(')');
        return sb.toString();
    }

}
