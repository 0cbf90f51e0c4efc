/*
 * Sends database-specific admin requests for one collection through the shared ServerAdmin. It
 * either posts form-encoded bodies to admin pages or reads and writes single named settings with
 * admin.getValue and admin.setValue. Every posted body starts with col.ok and then appends
 * &-separated fields. Only key values, user names and passwords go through urlEncode; table names,
 * key names and list items are appended as given. The collection, server and admin passed to the
 * constructor go to the IndexerAdmin superclass and are read here as col, server and admin.
 */
package com.brivaren.xpa.server;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

public final class DatabaseAdmin extends IndexerAdmin
{
    DatabaseAdmin(DatabaseCollection col, BrivarenServer server, ServerAdmin admin)
        { super(col, server, admin); }

    //DB-specific.
    public void poll() throws IOException
        { admin.POST("/admin/pollgo.html", col.ok); }

    //DB-specific.
    public void updateRecord(String tablename, Collection keys) throws IOException {
        StringBuffer sb = new StringBuffer(64);
        sb.append(col.ok);
        sb.append("&table=");
        sb.append(tablename);
        // The first key is read before the loop so that each key becomes one &name=value pair. For
        // table orders and a single key id with value 7, the body is col.ok followed by
        // &table=orders&id=7. An empty keys collection makes next() throw NoSuchElementException
        // before anything is posted, and a non-PrimaryKey element throws ClassCastException.
        Iterator keysi = keys.iterator();
        PrimaryKey thiskey = (PrimaryKey) keysi.next();
        sb.append("&" + thiskey.getKeyName() + "=");
        server.urlEncode(sb, thiskey.getKeyValue());
        while (keysi.hasNext()) {
            thiskey = (PrimaryKey) keysi.next();
            sb.append("&" + thiskey.getKeyName() + "=");
            server.urlEncode(sb, thiskey.getKeyValue());
        }
        admin.POST("/admin/updaterecgo.html", sb.toString());
    }

    //DB-specific.
    public void addTable(String tablename,
			 Collection keys,
			 Collection columns,			 
			 String title,
			 String description,
			 String keywords,
			 String date,
			 String url) throws IOException {
        StringBuffer sb = new StringBuffer(64);
        sb.append(col.ok);
        sb.append("&table=");
        sb.append(tablename);

        /* Keys */
        sb.append("&keys=[");
        // Keys become a bracketed, comma-separated list of quoted items, so keys a and b give
        // &keys=['a','b']. Writing the first item before the loop keeps a comma from leading the
        // list, and an empty collection throws NoSuchElementException.
        Iterator keysi = keys.iterator();
        sb.append("'" + keysi.next() + "'");
        while (keysi.hasNext()) {
            sb.append(",");
            sb.append("'" + keysi.next() + "'");
        }
        sb.append("]");

        /* INDEX */
        sb.append("&index=[");
        // Columns are listed the same way under &index=; an empty collection again throws before
        // the post.
        Iterator columnsi = columns.iterator();
        sb.append("'" + columnsi.next() + "'");
        while (columnsi.hasNext()) {
            sb.append(",");
            sb.append("'" + columnsi.next() + "'");
        }
        sb.append("]");

        /* metatags */
	sb.append("&metatags={");
        // Empty strings are skipped, and each written entry except URL ends with a comma, so a
        // title T alone gives {'Title':'T',}. A null argument throws NullPointerException from
        // compareTo.
        if (title.compareTo("") != 0)
	    sb.append("'Title':'" + title + "',");
        if (description.compareTo("") != 0)
	    sb.append("'Description':'" + description + "',");
        if (keywords.compareTo("") != 0)
	    sb.append("'Keywords':'" + keywords + "',");
        if (date.compareTo("") != 0)
	    sb.append("'Date':'" + date + "',");
        if (url.compareTo("") != 0)
	    sb.append("'URL':'" + url + "'");
	sb.append("}");
        admin.POST("/admin/editdatabasego.html", sb.toString());
    }

    //DB-specific.
    public void deleteTable(String tablename) 
	throws IOException
    {
	// The table name is appended without encoding.
	admin.POST("/admin/deldatabasetablego.html", col.ok + "&table=" + tablename);
    }

    //DB-specific.
    public void setAuthentication(String username, String password) 
	throws IOException
    {
	// The password is sent twice, as password and as confirm, each encoded by the static
	// urlEncode.
	admin.POST("/admin/newdatabaseauthgo.html", col.ok + "&username=" 
		   + BrivarenServer.urlEncode(username) + "&password=" + BrivarenServer.urlEncode(password)
		   + "&confirm=" + BrivarenServer.urlEncode(password));
    }

    //DB-specific
    public int getMaxThreads() throws IOException
        { return ((Number)admin.getValue(col, "maxthreads")).intValue(); }
    //DB-specific
    public String getDatabaseType() throws IOException
        { return admin.getValue(col, "dbtype").toString(); }
    //DB-specific
    public String getDatabaseName() throws IOException
        { return admin.getValue(col, "dbname").toString(); }
    //DB-specific
    public String getDatabaseNetLoc() throws IOException
        { return admin.getValue(col, "dbnetloc").toString(); }
    //DB-specific
    public URL getDatabaseURL() throws IOException
        { return new URL(admin.getValue(col, "dbrec_url").toString()); }

    //DB-specific
    public void setDatabaseType(String dbtype) 
        throws IOException { admin.setValue(col, "dbtype", dbtype); }

    //DB-specific
    public void setDatabaseName(String dbname) 
        throws IOException { admin.setValue(col, "dbname", dbname); }

    //DB-specific    
    public void setDatabaseNetLoc(String dbnetloc)
	throws IOException { admin.setValue(col, "dbnetloc", dbnetloc); }

    //DB-specific
    public void setDatabaseURL(URL dburl)
	throws IOException { admin.setValue(col, "dbrec_url", dburl.toString()); }

    //DB-specific
    public void setMaxThreads(int maxThreads) throws IOException {
        // The value is clamped into 0..100 before it is stored as an Integer, so -5 becomes 0 and
        // 250 becomes 100.
        maxThreads = Math.min(Math.max(maxThreads, 0), 100);
        admin.setValue(col, "maxthreads", new Integer(maxThreads));
    }

    /**
     * Gives (DatabaseAdmin)(<collection>).admin(<admin>), using each object's own toString.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("(DatabaseAdmin)(");
        sb.append(col);
        sb.append(").admin(");
        sb.append(admin);
        sb.append(')');
        return sb.toString();
    }
}
