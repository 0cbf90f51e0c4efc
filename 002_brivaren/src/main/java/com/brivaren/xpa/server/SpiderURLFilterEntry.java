/*
 * Holds one spider URL filter rule: a pattern, a syntax code and an action code, all mutable and
 * serializable. The constructor routes through the setters, so invalid codes are rejected at
 * construction just as they are on later changes. Only the codes are checked; the pattern is
 * stored as given, null included.
 */
package com.brivaren.xpa.server;

import com.brivaren.xpa.internal.Util;

import java.io.Serializable;

public class SpiderURLFilterEntry implements Serializable
{

  public SpiderURLFilterEntry(String pattern, int syntax, int action) {
    setPattern(pattern);
    setSyntax(syntax);
    setAction(action);
  }


  public String getPattern() {
    return pattern;
  }


  public void setPattern(String pattern) {
    this.pattern = pattern;
  }


  public int getSyntax() {
    return syntax;
  }


  /**
   * Only WILDCARD (0) or REGEX (1) is accepted; a value such as 2 throws and leaves the earlier
   * syntax unchanged.
   */
  public void setSyntax(int syntax) {
    switch (syntax) {
      case WILDCARD:
      case REGEX:
        this.syntax = syntax;
        break;
      default:
        throw new IllegalArgumentException("Illegal syntax: " + syntax);
    }
  }


  public int getAction() {
    return action;
  }


  /**
   * Accepts only the four action codes 0 to 3; anything else throws before the field is touched.
   */
  public void setAction(int action) {
    switch (action) {
      case DISALLOW:
      case ALLOW:
      case ALLOW_TEXT:
      case ALLOW_LINKS:
        this.action = action;
        break;
      default:
        throw new IllegalArgumentException("Illegal action: " + action);
    }
  }


  /**
   * Shows the pattern through Util.appendRepr, then symbolic names for syntax and action, falling
   * back to the raw number for any code without a name.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("SpiderURLFilterEntry(");
    Util.appendRepr(sb, pattern);
    sb.append(',');
    switch (syntax) {
      case WILDCARD:
        sb.append("WILDCARD");
        break;
      case REGEX:
        sb.append("REGEX");
        break;
      default:
        sb.append(syntax);
        break;
    }
    sb.append(',');
    switch (action) {
      case DISALLOW:
        sb.append("DISALLOW");
        break;
      case ALLOW:
        sb.append("ALLOW");
        break;
      case ALLOW_TEXT:
        sb.append("ALLOW_TEXT");
        break;
      case ALLOW_LINKS:
        sb.append("ALLOW_LINKS");
        break;
      default:
        sb.append(action);
        break;
    }
    sb.append(')');
    return sb.toString();
  }


  private static void appendRepr(StringBuffer sb, String str) {
    if (str != null) {
      final int len = str.length();
      sb.append('"');
      for (int i = 0; i < len; ++i) {
        char c = str.charAt(i);
        if (c == '"')
          sb.append('\\');
        sb.append(c);
      } // for (i)
      sb.append('"');
    } else {
      sb.append("null");
    }
  } // appendRepr


  private String pattern;
  private int syntax;
  private int action;


  /**
   * Syntax and action codes share the same small integers, so a value's meaning depends only on
   * which setter receives it.
   */
  public static final int WILDCARD = 0;
  public static final int REGEX = 1;

  public static final int DISALLOW     = 0;
  public static final int ALLOW        = 1;
  public static final int ALLOW_TEXT   = 2;
  public static final int ALLOW_LINKS  = 3;

}
