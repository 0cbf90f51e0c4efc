/*
 * Turns query text from a Reader into java_cup Symbols for the BrivarenQL parser, one token per
 * call to next_token. Each call skips whitespace, then reads a comma, a single or double bar, or a
 * term. A term may carry a leading + or - and a field prefix ending in ':', and it becomes a word
 * or a quoted phrase. The shared term buffer is refilled for every term, and input is read through
 * a PushbackReader so that characters read ahead can be returned to the stream. End of input and
 * I/O failures both come back as an EOF symbol.
 */
package com.brivaren.xpa.search;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Locale;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class WunderLexer implements Scanner
{
    private static Log log = LogFactory.getLog( WunderLexer.class );

    static final int URL_MAX = 255;     // length for URL/field string
    /**
     * The +/- case pushes back two characters (the next one, then the sign), so the pushback
     * buffer must hold at least two.
     */
    static final int LOOKAHEAD_MAX = 2; // for handling +-| with whitespace
    static final int EOF = -1;

    static boolean debug;

    Locale locale;
    /**
     * Cleared at the start of each lookForTerm, so each Symbol takes its value through toString
     * before the next call overwrites the buffer.
     */
    transient StringBuffer term = new StringBuffer(256);
    PushbackReader in;

    public WunderLexer(Reader in, Locale locale) {
        if ( locale == null ) {
            throw new IllegalArgumentException("locale is null");
        }
        if ( !in.markSupported() ) {
            throw new IllegalArgumentException("Lexer requires mark() support in Reader");
        }
        this.in = new PushbackReader(in, LOOKAHEAD_MAX);
        this.locale = locale;
    }
    
    public WunderLexer(Reader in) {
        this(in, Locale.getDefault());
    }

    public Locale getLocale() {
        return locale;
    }
    
    public void reset() {
        term.setLength(0);
    }
    
    /**
     * Swaps in a new source and clears the term buffer.
     */
    public void reset(Reader in) {
        reset();
        this.in = new PushbackReader(in, LOOKAHEAD_MAX);
    }
    
    /**
     * Static and global: it also switches debug and verbose output in BrivarenQL.
     */
    public static void setDebug(boolean on) {
        debug = on;
        BrivarenQL.setDebug(on);
        BrivarenQL.setVerbose(on);
    }

    private static final void debug_log(String s) {
        if (debug) {
            System.out.println( "WunderLexer: " + s );
        }
    }

    /**
     * Return a new Symbol for the next token.
     */
    public Symbol next_token() {
        boolean isQuoted;
        char type = Query.OPTIONAL;

        try {
            int c;
            int cNext = EOF;

            debug_log( "next_token()" );

            consumeWS();
            c = in.read();
            if ( c == EOF ) {
                debug_log( "<EOF>" );
                return new Symbol(BrivarenQLSymbols.EOF, "<end of input (-1)>");
            }

            // Example: "-foo" yields EXCLUDE_WORD "foo". In "- foo" the blank after the sign is a
            // separator, so both characters are pushed back and lookForTerm returns the WORD "-".
            switch ((char)c) {
            case '+':
            case '-':
                // a +/- followed by EOF or a term separator is not an
                // operator; it is read back as part of a word.
                cNext = in.read();
                if ( cNext == EOF ) {
                    in.unread(c);
                    break;
                }
                if ( isTermSeparator((char)cNext) ) {
                    in.unread(cNext);
                    in.unread(c);
                    break;
                }
                in.unread(cNext);
                type = c == '+' ? Query.REQUIRED : Query.EXCLUDED;
                debug_log( type == Query.REQUIRED ? "<REQUIRED>" : "<EXCLUDED>" );
                break;

            case ',':
                debug_log( "<COMMA>" );
                return new Symbol(BrivarenQLSymbols.COMMA, ",");
                
            // "||" gives SUBSET; a lone bar gives FILTER, with the character read after it pushed
            // back unless it was end of input. "|||" therefore lexes as SUBSET then FILTER.
            case '|':
                // check for another '|' (for '||' token)
                cNext = in.read();
                if (cNext == '|') {
                    debug_log( "<SUBSET>" );
                    return new Symbol(BrivarenQLSymbols.SUBSET, "||");
                } else {
                    if (cNext != EOF) {
                        in.unread(cNext);
                    }
                    debug_log( "<FILTER>" );
                    return new Symbol(BrivarenQLSymbols.FILTER, "|");
                }

            default:
                in.unread(c);
                break;
            }

            isQuoted = lookForTerm();
            debug_log( "term=<<" + term + ">>" );
            debug_log( isQuoted ? "<PHRASE>" : "<WORD>" );

            // AND, OR and NOT become operators only when unsigned, unquoted and upper case: "and"
            // stays a WORD and "+AND" is a REQUIRE_WORD.
            switch (type) {
            case Query.REQUIRED:
                return new Symbol(isQuoted ? BrivarenQLSymbols.REQUIRE_QUOTED_PHRASE : BrivarenQLSymbols.REQUIRE_WORD, term.toString());
            case Query.EXCLUDED:
                return new Symbol(isQuoted ? BrivarenQLSymbols.EXCLUDE_QUOTED_PHRASE : BrivarenQLSymbols.EXCLUDE_WORD, term.toString());
            default:
                if (! isQuoted) {
                    String term_str = term.toString();
                    if (term_str.equals("AND")) {
                        return new Symbol(BrivarenQLSymbols.AND, term_str);
                    } else if (term_str.equals("OR")) {
                        return new Symbol(BrivarenQLSymbols.OR, term_str);
                    } else if (term_str.equals("NOT")) {
                        return new Symbol(BrivarenQLSymbols.NOT, term_str);
                    }
                }
                return new Symbol(isQuoted ? BrivarenQLSymbols.QUOTED_PHRASE : BrivarenQLSymbols.WORD, term.toString());
            }
        } catch ( EOFException ex ) {
            debug_log( "<EOFException>" );
            return new Symbol(BrivarenQLSymbols.EOF, "<end of input (EOFException)>");
        } catch ( IOException ex ) {
            log.warn("IOException parsing Query (in next_token)", ex);
            debug_log( "<IOException>" );
            return new Symbol(BrivarenQLSymbols.EOF, "<end of input (IOException: " + ex.getMessage() + ")>");
        }
    }

    /**
     * Consumes the whitespace that begins the unread input.
     *
     * @exception IOException on I/O error.
     */
    private void consumeWS() throws IOException {
        int c;
        int count = 0;
        
        // If only whitespace remains, nothing is pushed back and the next read returns EOF.
        while ( (c = in.read()) != EOF ) {
            if (!Character.isWhitespace((char)c)) {
                debug_log( "consumed " + count + " whitespace chars" );
                in.unread(c);
                return;
            }
            count++;
        }
    }
    
    private static boolean isTermSeparator(char c)
    {
        // '+' and '-' are not separators, so "a-b" stays one word.
        return (Character.isWhitespace(c)) || c == '|' || c == ',';
    }
    
    private static boolean isWordChar(int c)
    {
        return c != EOF && (char)c != '"' && !isTermSeparator((char)c);
    }

    /** A character that may be part of a field prefix */
    private static boolean isFieldChar(int c) {
        // Excluding ':' makes the field loop stop at the first colon.
        return isWordChar(c) && c != ':';
    }

    /**
     * Scans for a name or phrase.
     *
     * @return true if the term was a quoted phrase; otherwise false.  When
     *  true, the double quotes are kept as part of the term.
     * @exception IOException on I/O error.
     */
    private boolean lookForTerm() 
      throws IOException 
    {
        int c;
        boolean haveText = false;
        
        // Example: title:"big cat" collects "title", appends ':', reads '"', and returns the
        // phrase title:"big cat" with true. For ab"c, the field loop stops at '"' with "ab", so
        // haveText is true and "ab" is returned as a WORD, leaving the quote for the next call.
        term.setLength(0);
        
        /* Process field prefix */
        while (isFieldChar(c = in.read())) {
            term.append((char)c);
        }
        if (c == ':') {
            // Field prefix ends with ':'
            term.append((char)c);
            // For "title:" followed by a blank, the word loop adds nothing and the term is just
            // "title:".
            c = in.read();
        } else {
            haveText = term.length() > 0;
        }
        
        /* Look for quoted phrase */
        if ( c == '"' && !haveText ) {
            int c1;
            
            term.append((char)c);
            while ( (c1 = in.read()) != EOF ) {
                term.append((char)c1);
                if ( (char)c1 == '"' ) {
                    return true;
                }
            }
            // Unterminated phrase
            return true;
        }
        
        while ( isWordChar(c) ) {
            term.append((char)c);
            c = in.read();
        }
        // The stopping character is pushed back so the next call sees it, for example a ',' or
        // '|'. EOF is not pushed back, since unread(int) would store it as the char 0xFFFF.
        if ( c != EOF ) {
            in.unread(c);
        }
        return false;
    }
}
