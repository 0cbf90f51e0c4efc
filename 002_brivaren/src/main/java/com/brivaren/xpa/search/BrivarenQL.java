package com.brivaren.xpa.search;

import java.util.Locale;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

final class BrivarenQL 
    extends lr_parser
{
    public BrivarenQL() 
        { super(); }

    public BrivarenQL(Scanner s)
        { super(s); }


  protected final static short _production_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    ""
  });

  public short[][] production_table()
    {return _production_table;}

  protected final static short _action_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    ""
  });

  public short[][] action_table()
    {return _action_table;}

  protected final static short _reduce_table[][] =
    lr_parser.unpackFromStrings(new String[] {
    ""
  });

  public short[][] reduce_table()
    {return _reduce_table;}

    protected CUP$BrivarenQL$actions action_obj;

  protected void init_actions()
    {
      action_obj = new CUP$BrivarenQL$actions(this);
    }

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

  public int start_production()
    {return 1;}

  public int EOF_sym()
    {return 0;}

  public int error_sym()
    {return 1;}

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

    Locale locale = Locale.getDefault();
  static boolean debug = false;
  static boolean verbose = false;

    public void setScanner(Scanner scanner)
    {
        if(scanner instanceof WunderLexer)
            locale = ((WunderLexer)scanner).getLocale();
        else
            locale = Locale.getDefault();
        super.setScanner(scanner);
    }
  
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

    public void report_error( String message, Object info )
    {
        if (verbose) {
            super.report_error(message, info);
        }
    }

    public void unrecovered_syntax_error(Symbol cur_token)
    throws Exception
    {
        if (verbose) {
            super.unrecovered_syntax_error(cur_token);
        }
    }


    public static void setDebug(boolean on)
        { debug = on; }

    public static void setVerbose(boolean on)
        { verbose = on; }

    protected int error_sync_size()
        { return 1; }

}
