/*
 * Gives client access to one spider collection on a server: status queries, URL and site revisit
 * requests, and lazily streamed site and URL listings. Simple calls go through the server's GET,
 * POST, addURL and revisitURL helpers. The two list methods take a pooled connection, issue the
 * request themselves and hand the open marshal stream and connection to a list that reads tuples
 * on demand. Instances are built only through the static factory below.
 */
package com.brivaren.xpa.server;

import com.brivaren.HTTPClient.HTTPConnection;
import com.brivaren.HTTPClient.HTTPResponse;
import com.brivaren.HTTPClient.NVPair;
import com.brivaren.xpa.search.XPARuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *  A spider collection provides access to a spider collection on a
 *  particular Brivaren server.  Objects of this class are created
 *  through its collection factory.
 **/

public final class SpiderCollection extends IndexerCollection
{


  /** Package access for the collection factory **/
  SpiderCollection(int xpa_type, BrivarenServer server,
                   Locale locale, String id, String name,
                   boolean defaultSearch, boolean defaultShow) {
    super(xpa_type,
          server,
          locale,
          id,
          name,
          defaultSearch,
          defaultShow);
  }


  /**
   * The server reply is cast to a tuple; SpiderStatus reads its counts for ASAP, pending and idle
   * sites and queued and idle URLs from tuple positions 2 through 6.
   */
  public SpiderStatus getSpiderStatus() throws IOException
  {
    final String path = "/api/spiderstatus.spy?charset=utf-8&col=" + getID();
    final PythonTuple s = (PythonTuple) server.GET(path);
    return new SpiderStatus(this, s);
  } // getSpiderStatus


  /**
   * Overrides the generic status so callers of the base type receive the spider-specific
   * SpiderStatus.
   */
  public BrivarenCollectionStatus getStatus() throws IOException {
    return getSpiderStatus();
  }


  /**
   * Both arguments are required and are URL-encoded into the scheme and netloc query parameters
   * before a single GET whose tuple becomes the SiteStatus.
   */
  public SiteStatus getSiteStatus(String site, String scheme) throws IOException {
    if (site == null || scheme == null)
      throw new IllegalArgumentException();
    final StringBuffer path = new StringBuffer(128);
    path.append("/api/sitestatus.spy?charset=utf-8&col=");
    path.append(getID());
    path.append("&scheme=");
    server.urlEncode(path, scheme);
    path.append("&netloc=");
    server.urlEncode(path, site);
    final String pathstr = path.toString();
    final PythonTuple s = (PythonTuple) server.GET(pathstr);
    return new SiteStatus(this, s);
  } // getSiteStatus


  /**
   * Presents a streamed server reply as a read-only List whose elements are parsed into SiteStatus
   * objects only as get reaches them, owning the stream and connection until the stream ends or
   * fails.
   */
  private final static class SiteStatusList extends AbstractList
  {
    SiteStatusList(SpiderCollection collection,
                   PythonTuple firstItem,
                   MarshalInputStream mis,
                   HTTPConnection conn)
    {
      collection_ = collection;
      mis_ = mis;
      conn_ = conn;
      // Element 0 of the first tuple is the announced count; size() reports it until reading shows
      // otherwise.
      size_ = ((Number) firstItem.get(0)).intValue();
      list_ = new ArrayList();
    } // SiteStatusList

    /**
     * Releases the stream and stops the connection if the list was dropped before being read to
     * the end.
     */
    protected void finalize() {
      if (mis_ != null) {
        try {
          mis_.close();
        } catch (IOException ioe) {
        }
        mis_ = null;
      }
      if (conn_ != null) {
        conn_.stop();
        conn_ = null;
      }
    }

    public int size() {
      return size_;
    }

    // Reads from the stream until one element past the index is buffered.
    public synchronized Object get(int index) {
      // The loop stops once at least index + 2 elements are buffered, so get(0) on a fresh list
      // reads two tuples, and reaching the end is noticed one element early, which corrects size_.
      while (index + 1 >= list_.size()) {
        // After the stream is gone, only buffered elements can be returned; anything past them is
        // out of bounds.
        if (mis_ == null) {
          if (index < list_.size())
            return list_.get(index);
          else
            throw new IndexOutOfBoundsException();
        }
        try {
          final PythonTuple t = (PythonTuple) mis_.readObject();
          if (t != null) {
            list_.add(new SiteStatus(collection_, t));
            // If the server sends more tuples than announced, size grows to match what was
            // actually read.
            if (size_ < list_.size())
              size_ = list_.size();
          } else {
            // A null tuple marks the end: size becomes the real count, and the stream and
            // connection are closed and stopped rather than returned to the pool.
            size_ = list_.size();
            try{mis_.close();
            }catch(IOException ioe){}
            mis_ = null;
            conn_.stop();
            conn_ = null;
            if (index < list_.size())
              return list_.get(index);
            else
              throw new IndexOutOfBoundsException();
          }
        } catch (IOException ioe) {
          // On a read failure the list keeps what it buffered, fixes size to that count, releases
          // its resources and rethrows unchecked, since List.get cannot throw IOException.
          size_ = list_.size();
          try{mis_.close();
          }catch(IOException ioe2){}
          mis_ = null;
          conn_.stop();
          conn_ = null;
          throw new XPARuntimeException(ioe);
        }
      }
      return list_.get(index);
    } // get

    public String toString() {
      StringBuffer sb = new StringBuffer(128);
      sb.append("SpiderCollection$SiteStatusList[");
      sb.append("collection=");
      sb.append(collection_);
      sb.append(']');
      return sb.toString();
    }

    private int size_;
    private MarshalInputStream mis_;
    private HTTPConnection conn_;
    private List list_;
    private final SpiderCollection collection_;
  }


  public List getSiteStatusList(boolean active, boolean asap,
                                boolean pending, boolean idle)
  throws IOException
  {
    // Builds the list from a connection taken from the server's pool; each boolean filter adds its
    // query flag only when true.
    HTTPConnection conn = server.getConn();
    HTTPResponse resp = null;
    List list = null;
    try {
      final StringBuffer path = new StringBuffer(64);
      path.append("/api/sites.spy?charset=utf-8&col=");
      path.append(getID());
      if (active)
        path.append("&active=1");
      if (asap)
        path.append("&asap=1");
      if (pending)
        path.append("&pending=1");
      if (idle)
        path.append("&idle=1");
      final String pathstr = path.toString();
      final NVPair[] emptyHdrs = null;
      // Passes no extra request headers, only the server's standard GET headers.
      resp = conn.Get(pathstr, emptyHdrs, server.hdrsForGet);
      final int code = resp.getStatusCode();
      switch (code) {
        case HttpURLConnection.HTTP_OK:
          {
            final InputStream is = resp.getInputStream();
            MarshalInputStream mis = new MarshalInputStream(is);
            try {
              final PythonTuple t = (PythonTuple) mis.readObject();
              // Ownership of the stream and connection passes to the list; nulling the locals
              // stops both finally blocks from closing the response or returning the connection to
              // the pool.
              list = new SpiderCollection.SiteStatusList(this, t, mis, conn);
              mis = null;
              resp = null;
              conn = null;
            } finally {
              // Reached only if reading the first tuple or creating the list threw: the stream is
              // closed here and resp is nulled so the outer block does not close it again, while
              // the connection still goes back to the pool.
              if (mis != null) {
                mis.close();
                
                resp = null;
              }
            }
          }
          break;
        // Any status other than 200 becomes an IOException holding the code and reason line, for
        // example "404 Not Found".
        default:
          {
            final String msg = Integer.toString(code) + " " +
                               resp.getReasonLine();
            throw new IOException(msg);
          }
      }
    } finally {
      // Runs for failures and non-200 replies; it closes the response body and returns the
      // connection to the pool.
      if (resp != null) {
        resp.getInputStream().close();
      }
      if (conn != null)
        server.addConn(conn);
    }
    return list;
  } // getSiteStatusList


  public void addURL(URL url) throws IOException
  {
    // Uses depth -1, no referrer, anchor or proxy, and no ASAP priority.
    server.addURL(this, url,
                  -1, null, null, null, false);
  } // addURL


  public void addURL(URL url, int depth, URL referrer,
                     String anchor, String prox, boolean asap)
  throws IOException
  {
    server.addURL(this, url,
                  depth, referrer, anchor, prox, asap);
  } // addURL


  public void revisitURL(URL url, boolean reindex) throws IOException
  {
    // Forwards with ASAP priority off.
    server.revisitURL(this, url, reindex, false);
  } // revisitURL


  public void revisitURL(URL url, boolean reindex, boolean asap) throws IOException
  {
    server.revisitURL(this, url, reindex, asap);
  } // revisitURL


  public URLStatus getURLStatus(URL url) throws IOException
  {
    return server.getURLStatus(this, url);
  }


  /**
   * Same lazy reading, sizing and cleanup as SiteStatusList, but each tuple becomes a URLStatus
   * tied to the collection's server.
   */
  private final static class URLStatusList extends AbstractList
  {
    URLStatusList(SpiderCollection collection,
                  PythonTuple firstItem,
                  MarshalInputStream mis,
                  HTTPConnection conn)
    {
      collection_ = collection;
      mis_ = mis;
      conn_ = conn;
      size_ = ((Number) firstItem.get(0)).intValue();
      list_ = new ArrayList();
    } // URLStatusList

    protected void finalize() {
      if (mis_ != null) {
        try {
          mis_.close();
        } catch (IOException ioe) {
        }
        mis_ = null;
      }
      if (conn_ != null) {
        conn_.stop();
        conn_ = null;
      }
    }

    public int size() {
      return size_;
    }

    // Reads from the stream until one element past the index is buffered.
    public synchronized Object get(int index) {
      // Buffers until index + 2 elements are held or the stream ends.
      while (index + 1 >= list_.size()) {
        if (mis_ == null) {
          if (index < list_.size())
            return list_.get(index);
          else
            throw new IndexOutOfBoundsException();
        }
        try {
          final PythonTuple t = (PythonTuple) mis_.readObject();
          if (t != null) {
            list_.add(new URLStatus(collection_.server,
                                    collection_,
                                    t));
            if (size_ < list_.size())
              size_ = list_.size();
          } else {
            // End of stream: size becomes the true count and the stream and connection are
            // released.
            size_ = list_.size();
            try{mis_.close();
            }catch(IOException ioe){}
            mis_ = null;
            conn_.stop();
            conn_ = null;
            if (index < list_.size())
              return list_.get(index);
            else
              throw new IndexOutOfBoundsException();
          }
        } catch (IOException ioe) {
          // Read failures keep buffered elements and are rethrown as XPARuntimeException.
          size_ = list_.size();
          try{mis_.close();
          }catch(IOException ioe2){}
          mis_ = null;
          conn_.stop();
          conn_ = null;
          throw new XPARuntimeException(ioe);
        }
      }
      return list_.get(index);
    } // get

    public String toString() {
      StringBuffer sb = new StringBuffer(128);
      sb.append("SpiderCollection$URLStatusList[");
      sb.append("collection=");
      sb.append(collection_);
      sb.append(']');
      return sb.toString();
    }

    private int size_;
    private MarshalInputStream mis_;
    private HTTPConnection conn_;
    private List list_;
    private final SpiderCollection collection_;
  }


  public List getURLStatusList(String site, String proto,
                                boolean asap, boolean pending, boolean idle)
  throws IOException
  {
    // Site and scheme are mandatory; they are encoded into scheme and netloc parameters, and the
    // optional flags are added only when true.
    if (site == null || proto == null)
      throw new IllegalArgumentException();
    HTTPConnection conn = server.getConn();
    HTTPResponse resp = null;
    List list = null;
    try {
      final StringBuffer path = new StringBuffer(64);
      path.append("/api/urls.spy?charset=utf-8&col=");
      path.append(getID());
      path.append("&scheme=");
      server.urlEncode(path, proto);
      path.append("&netloc=");
      server.urlEncode(path, site);
      if (asap)
        path.append("&asap=1");
      if (pending)
        path.append("&pending=1");
      if (idle)
        path.append("&idle=1");
      final String pathstr = path.toString();
      final NVPair[] emptyHdrs = null;
      resp = conn.Get(pathstr, emptyHdrs, server.hdrsForGet);
      final int code = resp.getStatusCode();
      switch (code) {
        case HttpURLConnection.HTTP_OK:
          {
            final InputStream is = resp.getInputStream();
            MarshalInputStream mis = new MarshalInputStream(is);
            try {
              final PythonTuple t = (PythonTuple) mis.readObject();
              // The list takes over the stream and connection, so the nulled locals keep the
              // finally blocks from releasing them.
              list = new SpiderCollection.URLStatusList(this, t, mis, conn);
              mis = null;
              resp = null;
              conn = null;
            } finally {
              if (mis != null) {
                mis.close();
                
                resp = null;
              }
            }
          }
          break;
        default:
          {
            final String msg = Integer.toString(code) + " " +
                               resp.getReasonLine();
            throw new IOException(msg);
          }
      }
    } finally {
      if (resp != null) {
        resp.getInputStream().close();
      }
      if (conn != null)
        server.addConn(conn);
    }
    return list;
  } // getURLStatusList


  public void revisitSite(String site, String proto,
                          boolean complete, boolean reindex)
  throws IOException
  {
    String spec;
    // A case-insensitive "http" scheme sends the bare site; any other scheme is prefixed, so
    // scheme "ftp" and site "host" give "ftp,host".
    if (proto.equalsIgnoreCase("http"))
      spec = site;
    else
      spec = proto + "," + site;
    String mode;
    // Mode table: complete with reindex gives "vi", complete alone "v", reindex alone "i", and
    // neither gives null.
    if (complete)
      mode = reindex ? "vi" : "v";
    else
      mode = reindex ? "i" : null;
    // With neither option set, nothing is sent to the server.
    if (mode == null)
      return;
    final StringBuffer content = new StringBuffer(64);
    // The form body starts with the inherited ok value, followed by the encoded site spec and the
    // mode.
    content.append(ok);
    content.append("&site=");
    server.urlEncode(content, spec);
    content.append("&mode=");
    content.append(mode);
    final String urlstr = "/help/revisitsitego.html";
    server.POST(urlstr, content.toString());
  } // revisitSite


  public CollectionAdmin admin(ServerAdmin admin)
  {
    // Each call returns a new SpiderAdmin bound to this collection, its server and the given
    // ServerAdmin.
    return new SpiderAdmin(this, server, admin);
  }


  /**
   * Renders as an expression-like string, the server followed by .getSearchCollection with the
   * quoted ID.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    sb.append("(SpiderCollection)");
    sb.append(server);
    sb.append(".getSearchCollection(\"");
    sb.append(id);
    sb.append("\")");
    return sb.toString();
  }


  /**
   * Lets the collection factory machinery create spider collections through the package-private
   * constructor.
   */
  private final static class Factory implements CollectionFactory
  {
    public BrivarenCollection create(
        int xpa_type,
        BrivarenServer server,
        Locale locale,
        String id,
        String name,
        boolean defaultsearch,
        boolean defaultshow)
    {
      return new SpiderCollection(
          xpa_type, server, locale, id, name, defaultsearch, defaultshow);
    }
  }


  /**
   * One shared stateless instance serves all creations.
   */
  static final CollectionFactory factory = new Factory();

}
