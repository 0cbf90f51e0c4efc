package com.brivaren.xpa.search;

/**
 * An <code>IOException</code> that carries an underlying failure out of
 * methods that declare <code>IOException</code>.
 */
public class XPAIOException extends java.io.IOException implements XPAExceptionWrapper {

  /**
   * Constructs the <code>XPAIOException</code> wrapping the given cause.
   *
   * @param cause  the underlying failure.
   */
  public XPAIOException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructs the <code>XPAIOException</code> with the specified detail
   * message and cause.
   *
   * @param s      the detail message.
   * @param cause  the underlying failure.
   */
  public XPAIOException(String s, Throwable cause) {
    super(s, cause);
  }
}
