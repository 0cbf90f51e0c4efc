package com.brivaren.xpa.search;

/**
 * An unchecked exception that carries an underlying failure (I/O, parse, server)
 * out of methods that cannot declare it.
 */
public class XPARuntimeException extends RuntimeException implements XPAExceptionWrapper {

  /**
   * Constructs the <code>XPARuntimeException</code> wrapping the given cause.
   *
   * @param cause  the underlying failure.
   */
  public XPARuntimeException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs the <code>XPARuntimeException</code> with the specified detail
   * message and cause.
   *
   * @param s      the detail message.
   * @param cause  the underlying failure.
   */
  public XPARuntimeException(String s, Throwable cause) {
    super(s, cause);
  }
}
