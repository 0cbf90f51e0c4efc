package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

/**
 * This is the status for one Site of an Brivaren Spider Collection.
 */
public final class SiteStatus {

    private SpiderCollection collection;
    private String site;
    private String protocol;
    private String status;
    private int numAsapURLs;
    private int numPendingURLs;
    private int numIdleURLs;
    private int numIndexedDocuments;

    /**
     * The tuple must hold three strings at slots 0 to 2 and numbers at slots 3 to 6, or the casts
     * throw ClassCastException. Any Number subtype works for the counts; intValue narrows values
     * beyond int range.
     */
    SiteStatus(SpiderCollection collection, PythonTuple tuple) {
        this.collection = collection;

        site = (String) tuple.get(0);
        protocol = (String) tuple.get(1);
        status = (String) tuple.get(2);
        numAsapURLs = ((Number) tuple.get(3)).intValue();
        numPendingURLs = ((Number) tuple.get(4)).intValue();
        numIdleURLs = ((Number) tuple.get(5)).intValue();
        numIndexedDocuments = ((Number) tuple.get(6)).intValue();

    }

    /**
     * Gets the Spider Collection this status belongs to.
     */
    public SpiderCollection getCollection() {
        return collection;
    }

    /**
     * Gets the <KBD>Site</KBD> field of this status.
     */
    public String getSite() {
        return site;
    }

    /**
     * Gets the <KBD>Protocol</KBD> field of this status.
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Gets the <KBD>Status</KBD> field of this status.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Gets the <KBD>ASAP URLs</KBD> field of this status.
     */
    public int getNumAsapURLs() {
        return numAsapURLs;
    }

    /**
     * Gets the <KBD>Pending URLs</KBD> field of this status.
     */
    public int getNumPendingURLs() {
        return numPendingURLs;
    }

    /**
     * Gets the <KBD>Idle URLs</KBD> field of this status.
     */
    public int getNumIdleURLs() {
        return numIdleURLs;
    }

    /**
     * Gets the <KBD>Indexed Documents</KBD> field of this status.
     */
    public int getNumIndexedDocuments() {
        return numIndexedDocuments;
    }

    /**
     * Gets a source-code-like representation of this status.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("SpiderCollection$SiteStatus[")
                .append("collection=").append(collection)
                .append(" site=");
        // appendRepr is used for the string fields so that their values stand apart in the output.
        Util.appendRepr(sb, site);
        sb.append(" protocol=");
        Util.appendRepr(sb, protocol);
        sb.append(" status=");
        Util.appendRepr(sb, status);
        sb.append(" numAsapURLs=").append(numAsapURLs)
                .append(" numPendingURLs=").append(numPendingURLs)
                .append(" numIdleURLs=").append(numIdleURLs);
        sb.append(" numIndexedDocuments=").append(numIndexedDocuments);
        sb.append(']');
        return sb.toString();
    }

}
