/*
 * Stands for one searchable LDAP subtree, given by its base DN, on an LDAPServer. Searches and
 * locale lookups are passed on to the server, and search hands this collection along with the
 * query. The object itself holds only descriptive state: id, display name, base DN, the default
 * search and show flags and a document count estimate, which callers may change through the
 * setters.
 */
package com.brivaren.xpa.ldap;

import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.SearchCollection;
import com.brivaren.xpa.search.SearchResultList;
import com.brivaren.xpa.search.SearchServer;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

public class LDAPSearchCollection implements SearchCollection {
      private LDAPServer server;
      private String name;
      private String id;
      private String baseDN;
      private int estimatedDocCount;
      /**
       * Both default flags start true until a caller changes them.
       */
      private boolean search = true;
      private boolean show = true;

      /**
       * id and baseDN must be non-null, and baseDN non-empty; the server's default collection
       * has the empty id. name starts equal to id. estimatedDocCount
       * is read from the server once here and is not kept in step with it afterwards.
       */
      LDAPSearchCollection(LDAPServer server, String id, String baseDN) {
            if (server == null)
                  throw new IllegalArgumentException("server is null");
            if (id == null)
                  throw new IllegalArgumentException("id is null");
            if (baseDN == null)
                  throw new IllegalArgumentException("baseDN is null");
            if (baseDN.equals(""))
                  throw new IllegalArgumentException("baseDN is empty");

            this.server = server;
            this.id = id;
            this.name = id;
            this.baseDN = baseDN;

            this.estimatedDocCount = server.getEstimatedDocCount();
      }

      public SearchResultList search(Query query) throws QueryNotSupportedException, IOException {
            // Passes this collection along with the query, so the server receives the collection
            // it is searching, base DN included.
            return server.search(query, this);
      }

      public Locale getLocale() throws IOException {
            return server.getLocale();
      }

      public Collection getLocales() throws IOException {
            return server.getLocales();
      }

      public SearchServer getServer() {
            return this.server;
      }

      public String getID() {
            return id;
      }

      public String getName() {
            return name;
      }

      /**
       * No null check here, unlike the id and base DN checks in the constructor.
       */
      public void setName(String name) {
            this.name = name;
      }

      public boolean getDefaultSearch() {
            return search;
      }

      public void setDefaultSearch(boolean search) {
            this.search = search;
      }

      public boolean getDefaultShow() {
            return show;
      }

      public void setDefaultShow(boolean show) {
            this.show = show;
      }

      /**
       * Only positive counts are accepted; zero or a negative value throws and leaves the old
       * estimate in place.
       */
      public void setEstimatedDocCount(int count) {
            if (count <= 0)
                  throw new IllegalArgumentException("estimatedDocCount must be greater than 0");
            this.estimatedDocCount = count;
      }

      public int getEstimatedDocCount() {
            return estimatedDocCount;
      }

      public String getBaseDN() {
            return baseDN;
      }
}
