package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.util.Locale;

/**
 * A WordQuery represents a query for a single word.  The word begins
 * with a field specifier when the search is restricted to a certain
 * field.
 * <p>
 * A field specifier ends with a colon, e.g. "&lt;field&gt;:".
 */
public class WordQuery extends Query {

    private String word;
    private char modifier;
    
    /**
     * A hashCode of 0 means not yet computed. A null field or text is rebuilt from word on first
     * use, so only word and modifier define the query.
     */
    private transient int hashCode;
    private transient String field;
    private transient String text;
    
    /**
     * Constructs a new WordQuery for a single word in the default locale.
     * 
     * @param word the word to be matched.  Must not be null.
     */
    public WordQuery(String word) {
        this(word, OPTIONAL, Locale.getDefault());
    }
    
    /**
     * Constructs a new WordQuery for a single word in the default locale.
     * 
     * @param field name of field to search.  May be empty.
     *  If non-empty, must end in a colon.
     * @param text the word to be matched.  May be empty, but must not be null.
     */
    public WordQuery(String field, String text) {
        this(field, text, OPTIONAL, Locale.getDefault());
    }

    /**
     * Constructs a new WordQuery for a single word in the default locale.
     * 
     * @param word the word to be matched.  Must not be null.
     * @param modifier one of OPTIONAL, REQUIRED, or EXCLUDED.
     * @see Query
     */
    public WordQuery(String word, char modifier) {
        this(word, modifier, Locale.getDefault());
    }

    /**
     * Constructs a new WordQuery for a single word in the specified field
     * of the default locale.
     * 
     * @param field name of field to search.  May be empty.
     *  If non-empty, must end in a colon.
     * @param text the word to be matched.  May be empty, but must not be null.
     * @param modifier one of OPTIONAL, REQUIRED, or EXCLUDED.
     * @see Query
     */
    public WordQuery(String field, String text, char modifier) {
        this(field, text, modifier, Locale.getDefault());
    }

    /**
     * Constructs a new WordQuery for a single word.
     * 
     * @param word the word to be matched.  Must not be null.
     * @param modifier one of OPTIONAL, REQUIRED, or EXCLUDED.
     * @param locale the locale for which the word is expected to match.
     * @see Query
     */
    public WordQuery(String word, char modifier, Locale locale) {
        if ( word == null ) {
            throw new IllegalArgumentException("null word");
        }
        if ( locale == null ) {
            throw new IllegalArgumentException("null locale");
        }
               
        if ( modifier != REQUIRED && modifier != EXCLUDED && modifier != OPTIONAL ) {
            throw new IllegalArgumentException("modifier");
        }
        
        this.word = word;
        this.modifier = modifier;
        this.locale = locale;
        // Left null so that getField and getText derive them from word when first asked.
        this.field = null;
        this.text = null;
    }

    /**
     * Constructs a new WordQuery for a single word.
     * 
     * @param field name of field to search.  May not be null.
     *  If non-empty, must end in a colon.
     * @param text the word to be matched.  May be empty, but must not be null.
     * @param modifier one of OPTIONAL, REQUIRED, or EXCLUDED.
     * @param locale the locale for which the word is expected to match.
     * @see Query
     */
    public WordQuery(String field, String text, char modifier, Locale locale) {
        if ( field == null ) {
            throw new IllegalArgumentException("null field");
        }
        if ( text == null ) {
            throw new IllegalArgumentException("null text");
        }
        if ( locale == null ) {
            throw new IllegalArgumentException("null locale");
        }
               
        if ( modifier != REQUIRED && modifier != EXCLUDED && modifier != OPTIONAL ) {
            throw new IllegalArgumentException("modifier");
        }
        
        // A non-empty field must end in ':' so that word can be split again. For example, "title:"
        // + "java" gives "title:java".
        if ( field.length() > 0 && field.charAt(field.length()-1) != ':' ) {
            throw new IllegalArgumentException("field should end with ':'");
        }
        
        // Cached field and text win over parsing word, so field "" with text "a:b" reports field
        // "", while the same word parsed alone reports "a:".
        this.word = field + text;
        this.modifier = modifier;
        this.locale = locale;
        
        // The field and text caches are filled directly here
        // rather than lazily.
        this.field = field;
        this.text = text;
    }
    
    public String getWord() {
        return this.word;
    }
    
    public String getField() {
        String field = this.field;
        if ( field != null ) {
            return field;
        }
        // Only the first colon counts, and only when it is neither the first nor the last
        // character. "title:java" gives "title:", while ":java" and "java:" give "".
        int i = this.word.indexOf(':');
        if ( i != -1 && i != 0 && i < this.word.length() - 1 )
            field = this.word.substring(0,i+1);
        else
            field = "";
        this.field = field;
        return field;
    }
    
    public String getText() {
        String text = this.text;
        if ( text != null ) {
            return text;
        }
        
        // The text is whatever follows the field prefix, or the whole word when there is no field.
        text = this.word.substring(getField().length());
        this.text = text;
        return text;
    }
    
    public char getModifier() {
        return this.modifier;
    }
    
    /**
     * Rebuilt from word alone, so an explicit field/text split is replaced by whatever getField
     * parses.
     */
    WordQuery asModified(char modifier) {
        return new WordQuery(word, modifier, locale);
    }
    
    public boolean equals(Object o) {
        if ( this == o ) {
            return true;
        }
        if ( o == null ) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a plain WordQuery.
        if ( getClass() != o.getClass() ) {
            return false;
        }
        WordQuery q = (WordQuery)o;
        if ( modifier != q.modifier ) {
            return false;
        }
        // This compares the field/text split, not word, so two queries with the same word can
        // differ when one was built with an explicit field and text.
        if ( !getText().equals(q.getText()) ) {
            return false;
        }
        if ( !getField().equals(q.getField()) ) {
            return false;
        }
        if ( !locale.equals(q.locale) ) {
            return false;
        }
        return true;
    }
    
    public int hashCode() 
    {
        int hashCode;
        
        hashCode = this.hashCode;
        // A query whose hash really is 0 is recomputed on every call, and gets the same value each
        // time.
        if ( hashCode != 0 ) {
            return hashCode;
        }
        
        hashCode = getClass().hashCode();
        if ( locale != null ) {
            hashCode = (hashCode << 1) ^ locale.hashCode();
        }
        hashCode = (hashCode << 1) ^ getText().hashCode(); 
        hashCode = (hashCode << 1) ^ getField().hashCode();
        hashCode = (hashCode << 1) ^ modifier;
        this.hashCode = hashCode;
        return hashCode;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(32);
        
        sb.append("WordQuery(");
        Util.appendRepr(sb, word);
        // With the default modifier and locale only the word is printed. Otherwise the modifier is
        // always printed and the locale only when it is not the default.
        if ( modifier == OPTIONAL && locale.equals(Locale.getDefault()) ) {
        }
        else {
            sb.append(',');
            switch ( modifier ) {
            case REQUIRED:
                sb.append("Query.REQUIRED");
                break;
            case EXCLUDED:
                sb.append("Query.EXCLUDED");
                break;
            case OPTIONAL:
                sb.append("Query.OPTIONAL");
                break;
            }
            if ( !locale.equals(Locale.getDefault()) ) {
                sb.append(',');
                Util.appendRepr(sb, locale);
            }
        }
        sb.append(')');
        
        return sb.toString();
    }
    
}
