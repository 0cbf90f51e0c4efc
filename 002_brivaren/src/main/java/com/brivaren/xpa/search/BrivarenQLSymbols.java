/*
 * Integer codes for the query grammar's terminals; EOF 0 and error 1 match the parser's EOF_sym
 * and error_sym, and the scanner must tag its tokens with these same numbers so the parser tables
 * read them correctly.
 */
package com.brivaren.xpa.search;

/** Symbol constants for the query grammar. */
class BrivarenQLSymbols {
  public final static int AND = 11;
  public final static int QUOTED_PHRASE = 2;
  public final static int SUBSET = 10;
  public final static int EOF = 0;
  public final static int REQUIRE_QUOTED_PHRASE = 4;
  public final static int COMMA = 8;
  public final static int error = 1;
  public final static int NOT = 13;
  public final static int FILTER = 9;
  public final static int REQUIRE_WORD = 5;
  public final static int EXCLUDE_QUOTED_PHRASE = 6;
  public final static int OR = 12;
  public final static int EXCLUDE_WORD = 7;
  public final static int WORD = 3;
}
