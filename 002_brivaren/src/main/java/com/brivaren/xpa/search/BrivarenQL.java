/*
 * Parses search query text into a Query tree with the java_cup LR parser runtime: scan pulls
 * tokens from the scanner, the packed tables drive shifts and reductions, and each reduction calls
 * do_action, which passes it to the inner action class to build the Query for that grammar rule.
 * Operators bind from loosest to tightest as SUBSET, FILTER, side-by-side clauses, AND, then NOT,
 * so "a b | c || d" becomes subset(filter(seq(a, b), c), d). Word and phrase leaves take the
 * locale captured by setScanner, so the scanner must be set before parsing. Empty parts and rules
 * matched through the error token give null, which the combining helpers drop, so clauses lost to
 * error recovery vanish from the result.
 */
package com.brivaren.xpa.search;

import java.util.Locale;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Package-private parser over the java_cup LR driver; its behaviour comes from the three tables
 * below and from the action class that builds a Query for each reduction.
 */
final class BrivarenQL 
    extends lr_parser
{
    /**
     * Leaves the scanner unset, so setScanner has to be called before parsing, both to supply
     * tokens and to pick the locale that terms are built with.
     */
    public BrivarenQL() 
        { super(); }

    public BrivarenQL(Scanner s)
        { super(s); }


  /**
   * Unpacked once when the class loads; the driver reads it through production_table, and it must
   * stay consistent with the action and reduce tables and with the case numbers in the action
   * switch.
   */
  protected final static short _production_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    "\000\032\000\002\002\003\000\002\002\004\000\002\003" +
    "\005\000\002\003\003\000\002\004\005\000\002\004\003" +
    "\000\002\005\003\000\002\005\002\000\002\006\004\000" +
    "\002\006\003\000\002\007\003\000\002\007\003\000\002" +
    "\007\003\000\002\007\003\000\002\010\005\000\002\010" +
    "\005\000\002\010\003\000\002\011\004\000\002\011\004" +
    "\000\002\011\003\000\002\012\003\000\002\012\003\000" +
    "\002\012\003\000\002\012\003\000\002\012\003\000\002" +
    "\012\003"
  });

  public short[][] production_table()
    {return _production_table;}

  /**
   * Indexed by parser state and terminal number, so it depends on the numbering in
   * BrivarenQLSymbols; it tells the driver whether to shift, reduce or report an error.
   */
  protected final static short _action_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    "\000\037\000\034\002\ufffa\003\024\004\014\005\005\006" +
    "\017\007\015\010\004\011\022\012\016\013\ufffa\014\ufffa" +
    "\016\006\017\007\001\002\000\036\002\uffe8\003\uffe8\004" +
    "\uffe8\005\uffe8\006\uffe8\007\uffe8\010\uffe8\011\uffe8\012\uffe8" +
    "\013\uffe8\014\uffe8\015\uffe8\016\uffe8\017\uffe8\001\002\000" +
    "\036\002\uffed\003\uffed\004\uffed\005\uffed\006\uffed\007\uffed" +
    "\010\uffed\011\uffed\012\uffed\013\uffed\014\uffed\015\uffed\016" +
    "\uffed\017\uffed\001\002\000\034\002\ufff5\003\ufff5\004\ufff5" +
    "\005\ufff5\006\ufff5\007\ufff5\010\ufff5\011\ufff5\012\ufff5\013" +
    "\ufff5\014\ufff5\016\ufff5\017\ufff5\001\002\000\022\003\041" +
    "\004\014\005\005\006\017\007\015\010\004\011\022\017" +
    "\007\001\002\000\004\002\037\001\002\000\036\002\ufff7" +
    "\003\ufff7\004\ufff7\005\ufff7\006\ufff7\007\ufff7\010\ufff7\011" +
    "\ufff7\012\ufff7\013\ufff7\014\ufff7\015\034\016\ufff7\017\ufff7" +
    "\001\002\000\034\002\ufffb\003\024\004\014\005\005\006" +
    "\017\007\015\010\004\011\022\012\016\013\ufffb\014\ufffb" +
    "\016\006\017\007\001\002\000\036\002\ufff1\003\ufff1\004" +
    "\ufff1\005\ufff1\006\ufff1\007\ufff1\010\ufff1\011\ufff1\012\ufff1" +
    "\013\ufff1\014\ufff1\015\ufff1\016\ufff1\017\ufff1\001\002\000" +
    "\036\002\uffea\003\uffea\004\uffea\005\uffea\006\uffea\007\uffea" +
    "\010\uffea\011\uffea\012\uffea\013\uffea\014\uffea\015\uffea\016" +
    "\uffea\017\uffea\001\002\000\036\002\uffec\003\uffec\004\uffec" +
    "\005\uffec\006\uffec\007\uffec\010\uffec\011\uffec\012\uffec\013" +
    "\uffec\014\uffec\015\uffec\016\uffec\017\uffec\001\002\000\034" +
    "\002\ufff6\003\ufff6\004\ufff6\005\ufff6\006\ufff6\007\ufff6\010" +
    "\ufff6\011\ufff6\012\ufff6\013\ufff6\014\ufff6\016\ufff6\017\ufff6" +
    "\001\002\000\036\002\uffe9\003\uffe9\004\uffe9\005\uffe9\006" +
    "\uffe9\007\uffe9\010\uffe9\011\uffe9\012\uffe9\013\uffe9\014\uffe9" +
    "\015\uffe9\016\uffe9\017\uffe9\001\002\000\010\002\ufffc\013" +
    "\ufffc\014\ufffc\001\002\000\036\002\uffee\003\uffee\004\uffee" +
    "\005\uffee\006\uffee\007\uffee\010\uffee\011\uffee\012\uffee\013" +
    "\uffee\014\uffee\015\uffee\016\uffee\017\uffee\001\002\000\036" +
    "\002\uffeb\003\uffeb\004\uffeb\005\uffeb\006\uffeb\007\uffeb\010" +
    "\uffeb\011\uffeb\012\uffeb\013\uffeb\014\uffeb\015\uffeb\016\uffeb" +
    "\017\uffeb\001\002\000\010\002\ufffe\013\031\014\ufffe\001" +
    "\002\000\034\002\ufff4\003\ufff4\004\ufff4\005\ufff4\006\ufff4" +
    "\007\ufff4\010\ufff4\011\ufff4\012\ufff4\013\ufff4\014\ufff4\016" +
    "\ufff4\017\ufff4\001\002\000\034\002\ufff8\003\ufff8\004\ufff8" +
    "\005\ufff8\006\ufff8\007\ufff8\010\ufff8\011\ufff8\012\ufff8\013" +
    "\ufff8\014\ufff8\016\ufff8\017\ufff8\001\002\000\006\002\001" +
    "\014\027\001\002\000\034\002\ufffa\003\024\004\014\005" +
    "\005\006\017\007\015\010\004\011\022\012\016\013\ufffa" +
    "\014\ufffa\016\006\017\007\001\002\000\010\002\uffff\013" +
    "\031\014\uffff\001\002\000\034\002\ufffa\003\024\004\014" +
    "\005\005\006\017\007\015\010\004\011\022\012\016\013" +
    "\ufffa\014\ufffa\016\006\017\007\001\002\000\010\002\ufffd" +
    "\013\ufffd\014\ufffd\001\002\000\034\002\ufff9\003\ufff9\004" +
    "\ufff9\005\ufff9\006\ufff9\007\ufff9\010\ufff9\011\ufff9\012\ufff9" +
    "\013\ufff9\014\ufff9\016\ufff9\017\ufff9\001\002\000\022\003" +
    "\036\004\014\005\005\006\017\007\015\010\004\011\022" +
    "\017\007\001\002\000\036\002\ufff3\003\ufff3\004\ufff3\005" +
    "\ufff3\006\ufff3\007\ufff3\010\ufff3\011\ufff3\012\ufff3\013\ufff3" +
    "\014\ufff3\015\ufff3\016\ufff3\017\ufff3\001\002\000\036\002" +
    "\ufff2\003\ufff2\004\ufff2\005\ufff2\006\ufff2\007\ufff2\010\ufff2" +
    "\011\ufff2\012\ufff2\013\ufff2\014\ufff2\015\ufff2\016\ufff2\017" +
    "\ufff2\001\002\000\004\002\000\001\002\000\036\002\ufff0" +
    "\003\ufff0\004\ufff0\005\ufff0\006\ufff0\007\ufff0\010\ufff0\011" +
    "\ufff0\012\ufff0\013\ufff0\014\ufff0\015\ufff0\016\ufff0\017\ufff0" +
    "\001\002\000\036\002\uffef\003\uffef\004\uffef\005\uffef\006" +
    "\uffef\007\uffef\010\uffef\011\uffef\012\uffef\013\uffef\014\uffef" +
    "\015\uffef\016\uffef\017\uffef\001\002"
  });

  public short[][] action_table()
    {return _action_table;}

  /**
   * Gives the next state after a reduction; it is indexed by the nonterminal numbers that the
   * action cases pass as the second argument to newSymbol.
   */
  protected final static short _reduce_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    "\000\037\000\024\002\007\003\025\004\022\005\017\006" +
    "\011\007\024\010\010\011\012\012\020\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001\000\006\011" +
    "\037\012\020\001\001\000\002\001\001\000\002\001\001" +
    "\000\012\007\032\010\010\011\012\012\020\001\001\000" +
    "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001\000\002\001\001\000\020\004\027\005" +
    "\017\006\011\007\024\010\010\011\012\012\020\001\001" +
    "\000\002\001\001\000\016\005\031\006\011\007\024\010" +
    "\010\011\012\012\020\001\001\000\002\001\001\000\002" +
    "\001\001\000\006\011\034\012\020\001\001\000\002\001" +
    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
    "\000\002\001\001"
  });

  public short[][] reduce_table()
    {return _reduce_table;}

    /**
     * Stays null until init_actions runs, and do_action dereferences it, so it must be set before
     * the first reduction.
     */
    protected CUP$BrivarenQL$actions action_obj;

  /**
   * The lr_parser driver calls this at the start of parsing, so each parse gets a fresh action
   * object bound to this parser.
   */
  protected void init_actions()
    {
      action_obj = new CUP$BrivarenQL$actions(this);
    }

  /**
   * Called by the driver on each reduction: act_num picks the grammar rule, and stack holds the
   * Symbols parsed so far, with top as the index of the rule's rightmost symbol.
   */
  public Symbol do_action(
    int                        act_num,
    lr_parser                  parser,
    Stack                      stack,
    int                        top)
    throws java.lang.Exception
    {
      return action_obj.CUP$BrivarenQL$do_action(act_num, parser, stack, top);
    }

  public int start_state()
    {return 0;}

  /**
   * Production 1 is "$START ::= query EOF", whose action calls done_parsing to accept the input.
   */
  public int start_production()
    {return 1;}

  /**
   * EOF is 0 and error is 1, matching BrivarenQLSymbols; the scanner must use these same codes.
   */
  public int EOF_sym()
    {return 0;}

  public int error_sym()
    {return 1;}

/**
 * With debug on, each token is printed before it is returned, with its value added when that value
 * is a String; either way the scanner's token is returned unchanged.
 */
public Symbol scan()
    throws java.lang.Exception
    {
        if (debug) {
            Symbol symbol = getScanner().next_token();
            if (symbol.value instanceof String) {
                System.out.println("Token: " + symbol + " " + symbol.value);
            }
            else {
                System.out.println("Token: " + symbol);
            }
            return symbol;
        }
        else {
            return getScanner().next_token();
        }
    }

    /**
     * Locale used by word and phrase to build leaves; setScanner replaces it, so it reflects the
     * scanner most recently set.
     */
    Locale locale = Locale.getDefault();
  /**
   * Static, so it is shared by every parser instance and changed for all of them by setDebug.
   */
  static boolean debug = false;
  /**
   * Static like debug; when false, every error report below is silenced.
   */
  static boolean verbose = false;

    /**
     * Takes the locale from a WunderLexer scanner and falls back to the default locale for any
     * other scanner, before handing the scanner to the base class.
     */
    public void setScanner(Scanner scanner)
    {
        if(scanner instanceof WunderLexer)
            locale = ((WunderLexer)scanner).getLocale();
        else
            locale = Locale.getDefault();
        super.setScanner(scanner);
    }
  
    /**
     * Replaces the base report: with verbose off nothing is printed, and the driver's error
     * recovery that follows a syntax error still runs either way.
     */
    public void syntax_error(Symbol symbol)
    {
        if (verbose) {
            if (symbol.value instanceof String) {
                System.out.println(symbol.toString() + " " + symbol.value);
                System.out.println("Syntax error");
            }
            else {
                System.out.println("Syntax error");
            }
        }
    }

    /**
     * Forwards to the base report only when verbose is on, so by default errors pass silently.
     */
    public void report_error( String message, Object info )
    {
        if (verbose) {
            super.report_error(message, info);
        }
    }

    /**
     * When verbose is off the base handling is skipped, so whatever it would print or throw does
     * not happen here.
     */
    public void unrecovered_syntax_error(Symbol cur_token)
    throws Exception
    {
        if (verbose) {
            super.unrecovered_syntax_error(cur_token);
        }
    }


    /**
     * Static, so turning debug on affects token tracing in every instance, including parsers
     * already running.
     */
    public static void setDebug(boolean on)
        { debug = on; }

    public static void setVerbose(boolean on)
        { verbose = on; }

    /**
     * Recovery counts as finished after a single token parses past the error, so an error clause
     * is reduced quickly and parsing goes on with the rest of the query.
     */
    protected int error_sync_size()
        { return 1; }


/** Cup generated class to encapsulate user supplied action code.*/
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
class CUP$BrivarenQL$actions {


    /**
     * Returns a sequence of a and b, or the other one when one is null.
     */
    Query seq(Query a, Query b) throws QueryNotSupportedException {
        // The null checks absorb null values from an empty opt_sequence, an error clause or NOT
        // error: seq(null, w) is just w.
        if (a == null)
            return b;
        if (b == null)
            return a;
        // When both sides are present, a SequenceQuery is built from a one-element array holding
        // a, plus b.
        return new SequenceQuery(new Query[] {a}, b);
    }

    /**
     * Returns a FilterQuery of a and b, or the other one when one is null.
     */
    Query filter(Query a, Query b) {
        // The null checks let an empty side vanish: an empty left side followed by FILTER and b
        // gives just b.
        if (a == null)
            return b;
        if (b == null)
            return a;
        // Operands keep their order; because the rule is left-recursive, "a | b | c" becomes
        // FilterQuery(FilterQuery(a, b), c).
        return new FilterQuery(new Query[] {a, b});
    }

    /**
     * Returns a SubsetQuery of a and b, or the other one when one is null.
     */
    Query subset(Query a, Query b) {
        // Same null handling as filter: an empty side leaves just the other operand.
        if (a == null)
            return b;
        if (b == null)
            return a;
        // Left-recursive like filter, so "a || b || c" nests the first subset inside the second.
        return new SubsetQuery(new Query[] {a, b});
    }

    /**
     * Returns q with its word and phrase leaves required, except those
     * that are excluded.
     */
    Query require(Query q) throws QueryNotSupportedException {
        // Passing true keeps already excluded leaves as they are, so "a AND -b" makes a required
        // while b stays excluded.
        return modify(q, Query.REQUIRED, true);
    }

    /**
     * Returns q with all its word and phrase leaves excluded.
     */
    Query exclude(Query q) throws QueryNotSupportedException {
        // Passing false excludes every leaf, including ones already excluded, so NOT applied to an
        // excluded word leaves it excluded rather than flipping it.
        return modify(q, Query.EXCLUDED, false);
    }

    /**
     * Gives the word and phrase leaves of q, which is a leaf or a
     * sequence of leaves, the modifier.
     */
    Query modify(Query q, char modifier, boolean keepExcluded)
        throws QueryNotSupportedException
    {
        // Leaves are replaced by asModified copies with the new modifier, unless keepExcluded is
        // set and the leaf is already EXCLUDED.
        if (q instanceof WordQuery) {
            WordQuery w = (WordQuery) q;
            if (keepExcluded && w.getModifier() == Query.EXCLUDED)
                return w;
            return w.asModified(modifier);
        }
        if (q instanceof PhraseQuery) {
            PhraseQuery p = (PhraseQuery) q;
            if (keepExcluded && p.getModifier() == Query.EXCLUDED)
                return p;
            return p.asModified(modifier);
        }
        // Chained AND builds nested sequences, so the recursion rewrites each element at any
        // depth, storing results in the array from getSubQueries before wrapping it in a new
        // SequenceQuery.
        if (q instanceof SequenceQuery) {
            Query[] subQueries = ((SequenceQuery) q).getSubQueries();
            for (int i = 0; i < subQueries.length; i++)
                subQueries[i] = modify(subQueries[i], modifier, keepExcluded);
            return new SequenceQuery(subQueries);
        }
        // Any other query, and null from a NOT error rule, is returned untouched, because
        // instanceof is false for null.
        return q;
    }

    // Reads parser.locale when the rule is reduced, so every term in one parse gets the locale of
    // the current scanner.
    Query word(String word, char modifier) {
        return new WordQuery(word, modifier, parser.locale);
    }

    Query phrase(String phrase, char modifier) {
        return new PhraseQuery(phrase, modifier, parser.locale);
    }

  // Link back to the parser; it supplies the locale for leaves and the symbol factory for results.
  private final BrivarenQL parser;

  /** Constructor */
  CUP$BrivarenQL$actions(BrivarenQL parser) {
    this.parser = parser;
  }

  /** Method 0 with the actual generated action code for actions 0 to 300. */
  public final java_cup.runtime.Symbol CUP$BrivarenQL$do_action_part00000000(
    int                        CUP$BrivarenQL$act_num,
    java_cup.runtime.lr_parser CUP$BrivarenQL$parser,
    java.util.Stack            CUP$BrivarenQL$stack,
    int                        CUP$BrivarenQL$top)
    throws java.lang.Exception
    {
      /* Symbol object for return from actions */
      java_cup.runtime.Symbol CUP$BrivarenQL$result;

      /* select the action based on the action number */
      switch (CUP$BrivarenQL$act_num)
        {
          /*. . . . . . . . . . . . . . . . . . . .*/
          case 0: // query ::= subset_expr 
            {
              Query RESULT =null;
		// peek is the rightmost symbol of the rule; for a single-symbol rule it is the whole
		// right-hand side.
		Query s = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = s; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("query",0, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 1: // $START ::= query EOF 
            {
              Object RESULT =null;
		// The query value sits one below EOF on the stack; it can be null, for example when the
		// input is empty, since every level passes the null from an empty opt_sequence up.
		Query start_val = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-1)).value;
		RESULT = start_val;
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("$START",0, RESULT);
            }
          /* ACCEPT */
          CUP$BrivarenQL$parser.done_parsing();
          // done_parsing has already stopped the driver's loop, so this Symbol carries the final
          // Query.
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 2: // subset_expr ::= subset_expr SUBSET filter_expr 
            {
              Query RESULT =null;
		// For a three-symbol rule, top-2 is the left operand, top-1 the operator token and peek
		// the right operand.
		Query a = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-2)).value;
		Query b = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // subset drops a null side, so a missing operand does not leave an empty node.
		 RESULT = subset(a, b); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("subset_expr",1, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 3: // subset_expr ::= filter_expr 
            {
              Query RESULT =null;
		Query f = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = f; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("subset_expr",1, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 4: // filter_expr ::= filter_expr FILTER opt_sequence 
            {
              Query RESULT =null;
		// Same stack layout as the subset rule: left operand, FILTER token, right operand.
		Query a = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-2)).value;
		Query b = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // The right side is an opt_sequence and can be null; filter then returns a alone.
		 RESULT = filter(a, b); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("filter_expr",2, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 5: // filter_expr ::= opt_sequence 
            {
              Query RESULT =null;
		Query s = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = s; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("filter_expr",2, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 6: // opt_sequence ::= sequence 
            {
              Query RESULT =null;
		Query s = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = s; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("opt_sequence",3, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 7: // opt_sequence ::= 
            {
              Query RESULT =null;
		 // The empty rule lets either side of FILTER be missing; the null it yields is dropped by
		 // filter or subset.
		 RESULT = null; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("opt_sequence",3, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 8: // sequence ::= sequence clause 
            {
              Query RESULT =null;
		// Two-symbol rule: the earlier sequence is at top-1 and the new clause at the top.
		Query a = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-1)).value;
		Query c = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // Left-recursive, so "a b c" is built as seq(seq(a, b), c).
		 RESULT = seq(a, c); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("sequence",4, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 9: // sequence ::= clause 
            {
              Query RESULT =null;
		Query c = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = c; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("sequence",4, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 10: // clause ::= conj 
            {
              Query RESULT =null;
		Query c = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = c; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("clause",5, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 11: // clause ::= COMMA 
            {
              Query RESULT =null;
		 // Both COMMA and OR give a BreakQuery, so "a, b" and "a OR b" build the same tree, and
		 // UnparseWalker writes both back as a comma.
		 RESULT = new BreakQuery(); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("clause",5, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 12: // clause ::= OR 
            {
              Query RESULT =null;
		 RESULT = new BreakQuery(); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("clause",5, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 13: // clause ::= error 
            {
              Query RESULT =null;
		 // A clause matched through error yields null, which seq drops, so the bad input leaves no
		 // trace in the sequence.
		 RESULT = null; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("clause",5, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 14: // conj ::= conj AND unary 
            {
              Query RESULT =null;
		// Left is the whole conjunction so far, at top-2 below the AND token; right is the new
		// unary.
		Query a = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-2)).value;
		Query b = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // Both sides are made required: "a AND b" with plain words gives a sequence of two
		 // REQUIRED words, and a longer chain re-requires the nested sequence built so far.
		 RESULT = seq(require(a), require(b)); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("conj",6, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 15: // conj ::= conj AND error 
            {
              Query RESULT =null;
		Query a = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.elementAt(CUP$BrivarenQL$top-2)).value;
		 // A bad right side is dropped, but the left side is still made required.
		 RESULT = require(a); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("conj",6, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 16: // conj ::= unary 
            {
              Query RESULT =null;
		Query u = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = u; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("conj",6, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 17: // unary ::= NOT unary 
            {
              Query RESULT =null;
		Query u = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // Every word and phrase leaf under NOT becomes EXCLUDED, including leaves inside a nested
		 // sequence.
		 RESULT = exclude(u); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("unary",7, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 18: // unary ::= NOT error 
            {
              Query RESULT =null;
		 // A NOT with no valid operand yields null and drops out of the surrounding sequence.
		 RESULT = null; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("unary",7, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 19: // unary ::= term 
            {
              Query RESULT =null;
		Query t = (Query)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = t; 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("unary",7, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 20: // term ::= WORD 
            {
              Query RESULT =null;
		String w = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // Plain, required and excluded tokens map to the OPTIONAL, REQUIRED and EXCLUDED
		 // modifiers; the token value is the text of the word.
		 RESULT = word(w, Query.OPTIONAL); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 21: // term ::= REQUIRE_WORD 
            {
              Query RESULT =null;
		String w = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = word(w, Query.REQUIRED); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 22: // term ::= EXCLUDE_WORD 
            {
              Query RESULT =null;
		String w = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = word(w, Query.EXCLUDED); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 23: // term ::= QUOTED_PHRASE 
            {
              Query RESULT =null;
		String p = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 // Phrase tokens follow the same three-way modifier mapping as words, building PhraseQuery
		 // leaves instead.
		 RESULT = phrase(p, Query.OPTIONAL); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 24: // term ::= REQUIRE_QUOTED_PHRASE 
            {
              Query RESULT =null;
		String p = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = phrase(p, Query.REQUIRED); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 25: // term ::= EXCLUDE_QUOTED_PHRASE 
            {
              Query RESULT =null;
		String p = (String)((java_cup.runtime.Symbol) CUP$BrivarenQL$stack.peek()).value;
		 RESULT = phrase(p, Query.EXCLUDED); 
              CUP$BrivarenQL$result = parser.getSymbolFactory().newSymbol("term",8, RESULT);
            }
          return CUP$BrivarenQL$result;

          /* . . . . . .*/
          default:
            // Reached only if the tables name a rule outside cases 0 to 25, meaning they do not
            // match this switch.
            throw new Exception(
               "Invalid action number "+CUP$BrivarenQL$act_num+"found in internal parse table");

        }
    } /* end of method */

  /** Method splitting the generated action code into several parts. */
  public final java_cup.runtime.Symbol CUP$BrivarenQL$do_action(
    int                        CUP$BrivarenQL$act_num,
    java_cup.runtime.lr_parser CUP$BrivarenQL$parser,
    java.util.Stack            CUP$BrivarenQL$stack,
    int                        CUP$BrivarenQL$top)
    throws java.lang.Exception
    {
              // Every action number goes to the single part method; there is no other split.
              return CUP$BrivarenQL$do_action_part00000000(
                               CUP$BrivarenQL$act_num,
                               CUP$BrivarenQL$parser,
                               CUP$BrivarenQL$stack,
                               CUP$BrivarenQL$top);
    }
}

}
