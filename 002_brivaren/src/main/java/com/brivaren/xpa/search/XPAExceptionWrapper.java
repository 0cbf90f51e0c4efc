package com.brivaren.xpa.search;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception chaining methods implemented by exceptions thrown by this
 * library.  It has no methods that are not already defined in
 * {@link Throwable}.
 */
public interface XPAExceptionWrapper
{
    /**
     * Every Throwable subclass already provides these, so an implementing exception needs no extra
     * code.
     */
    Throwable getCause();

    Throwable initCause(Throwable t);

    void printStackTrace();
    
    void printStackTrace(PrintStream out);
    
    void printStackTrace(PrintWriter out);
    
    String toString();

}
