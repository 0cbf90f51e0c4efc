package com.brivaren.xpa.search;

import java.io.IOException;
import java.util.Date;

/**
 * An interface for logging searchs.
 */
public interface QueryLog {

  /**
   * Logs a query together with its results.
   *
   * @param query the query that was run
   * @param results the results of the query
   * @param interface_name the name of the interface the query came from
   * @param time the time of the query
   */
  void logQuery(Query query,
                SearchResultList results,
                String interface_name,
                Date time) throws QueryNotSupportedException, IOException;
}
