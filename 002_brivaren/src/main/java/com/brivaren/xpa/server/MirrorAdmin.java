/*
 * Administers a mirror collection: poll sends the collection's ok value as the body of a POST to
 * /admin/pollgo.html through the ServerAdmin given at construction.
 */
package com.brivaren.xpa.server;

import java.io.IOException;

/**
 * Administrative access to a MirrorCollection.
 *
 */
public final class MirrorAdmin extends CollectionAdmin {

    MirrorAdmin(MirrorCollection col, BrivarenServer server,
            ServerAdmin admin) {
        super(col, server, admin);
    }

    public void poll() throws IOException {
        admin.POST("/admin/pollgo.html", col.ok);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(MirrorAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
