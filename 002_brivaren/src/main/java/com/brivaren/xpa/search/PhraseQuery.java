package com.brivaren.xpa.search;

import com.brivaren.xpa.internal.Util;

import java.util.Locale;

/**
 * A single phrase query.  A phrase is a sequence of words.
 *
 * <p> If, there is a word that you do not want to see in the results,
 * the query modifier can be set to <code>Query.EXCLUDED</code>.
 *
 * <pre>
 *   PhraseQuery pq = new PhraseQuery("two words", Query.EXCLUDED);
 * </pre>
 *
 * @see Query
 */
public class PhraseQuery extends Query {

  //////////////////////////////////////////////////////////////////////
  //
  // Data Members
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Query phrase including field and quotes to search the <code>
   * Searchable</code>.
   */
  private String phrase;

  /**
   * Modifier can be one of:
   * <dl>
   * <dt> REQUIRED
   * <dd> Only return results that have this phrase (or synonym or spelling).
   * <dt> OPTIONAL
   * <dd> This phrase (or synonym or spelling) is optional. It might or
   *      might not be present.
   * <dt> EXCLUDED
   * <dd> Only return results that do not have this phrase (or synonym or
   *      spelling).
   * </dl>
   *
   * @serial
   */
  private char modifier;

  //////////////////////////////////////////////////////////////////////
  //
  // Creation
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Constructs a new <code>PhraseQuery</code> to search for the
   * <code>phrase</code>.  Did not exclude or require the phrase from
   * the search result, in other word, the phrase is optional.
   *
   * @param phrase the query phrase to be searched.
   */
  public PhraseQuery(String phrase) {
    this(phrase, Query.OPTIONAL, Locale.getDefault());
  }

  /**
   * Constructs a <code>PhraseQuery</code> to search for a phrase
   * consisting of a field name or other prefix, a double quote ('"'), and a
   * string, and a final trailing double quote.  Did not exclude or
   * require the phrase from the search result, in other word, the
   * phrase is optional.
   *
   * <p> Note that <code>field</code> should contain the final ':'
   * that separates the field name from the text.  It can be empty if
   * no prefix is desired.
   *
   * @param field the field, with a terminating ':' if non-empty
   * @param text the query phrase to be searched
   */
  public PhraseQuery(String field, String text) {
    this(field, text, Query.OPTIONAL, Locale.getDefault());
  }

  /**
   * Constructs a new <code>PhraseQuery</code> to search for the
   * <code>phrase</code> with the <code>modifier</code>.
   *
   * @param phrase the query phrase to be searched.
   * @param modifier the query modifier.
   */
  public PhraseQuery(String phrase, char modifier) {
    this(phrase, modifier, Locale.getDefault());
  }

  /**
   * Constructs a <code>PhraseQuery</code> to search for a phrase
   * consisting of a field name or other prefix, a double quote ('"'), and a
   * string, and a final trailing double quote.
   *
   * <p> Note that <code>field</code> should contain the final ':'
   * that separates the field name from the text.  It can be empty if
   * no prefix is desired.
   *
   * @param field the field, with a terminating ':' if non-empty
   * @param text the query phrase to be searched
   * @param modifier the modifier
   */
  public PhraseQuery(String field, String text, char modifier) {
    this(field, text, modifier, Locale.getDefault());
  }

  /**
   * Constructs a new <code>PhraseQuery</code> to search for the
   * <code>phrase</code> with the <code>modifier</code>.
   *
   * @param phrase the query phrase to be searched.
   * @param modifier the query modifier.
   * @param locale the locale of the Query.
   */
  public PhraseQuery(String phrase, char modifier, Locale locale) {

    // Here phrase may already hold a field and quotes. Example: title:"x" stays as it is, while
    // two words becomes "two words" with quotes added.
    if (phrase == null)
      throw new IllegalArgumentException("null phrase");

    if ((modifier != Query.REQUIRED) &&
        (modifier != Query.EXCLUDED) &&
        (modifier != Query.OPTIONAL))
      throw new IllegalArgumentException("modifier");

    if (locale == null)
      throw new IllegalArgumentException("null locale");

    // phrase must be assigned before getText(), which parses this.phrase and fills the field and
    // text caches.
    this.phrase = phrase;
    this.modifier = modifier;
    this.locale = locale;

    // Only quotes inside the text are refused. One quote right after the field and one trailing
    // quote are stripped by getText(). Example: a "b" has text a "b and is refused.
    if (this.getText().indexOf('"') != -1)
      throw new IllegalArgumentException("text should not include '\"'");
    // normalize to field + quoted text
    this.phrase = (this.getField() + '"' +
                   this.getText() + '"' );
  }

  /**
   * Constructs a <code>PhraseQuery</code> to search for a phrase
   * consisting of a field name or other prefix, a double quote ('"'), and a
   * string, and a final trailing double quote.
   *
   * <p> Note that <code>field</code> should contain the final ':'
   * that separates the field name from the text.  It can be empty if
   * no prefix is desired.
   *
   * @param field the field, with a terminating ':' if non-empty
   * @param text the query phrase to be searched
   * @param modifier the modifier
   * @param locale the locale
   */
  public PhraseQuery(String field, String text, char modifier, Locale locale) {

    if (field == null)
      throw new IllegalArgumentException("null field");
    if (text == null)
      throw new IllegalArgumentException("null text");

    if (locale == null)
      throw new IllegalArgumentException("null locale");

    if ((modifier != Query.REQUIRED) &&
        (modifier != Query.EXCLUDED) &&
        (modifier != Query.OPTIONAL))
      throw new IllegalArgumentException("modifier");

    // An empty field means no prefix. Otherwise it must end in ':' so that getField() finds it
    // again directly before the quote.
    if (field.length() > 0)
      if (field.charAt(field.length()-1) != ':')
        throw new IllegalArgumentException("field should end with ':'");

    if (text.indexOf('"') != -1)
      throw new IllegalArgumentException("text should not include '\"'");

    this.phrase = ( field + '"' + text + '"' );
    this.modifier = modifier;
    this.locale = locale;

    this.field = field;
    this.text = text;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Properties
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Retrieves the query phrase (including field name and
   * quotes).
   *
   * @return  the query phrase (including field name and quotes).
   */
  public String getPhrase() {
    return this.phrase;
  }

  /**
   * Transient cache of the prefix. It is null after deserialization and rebuilt from phrase on
   * first use.
   */
  private transient String field;

  /**
   * Returns the field, with a terminating ':' if non-empty
   *
   * @return the field, with a terminating ':' if non-empty
   */
  public String getField() {
    if (this.field != null)
      return this.field;

    // The field is the text up to and including a ':' directly before the first quote. Example:
    // title:"release notes" gives "title:". Both ab"x" and a phrase with no quote give "".
    int j = phrase.indexOf('"');
    int i = -1;
    if (j > 0 && phrase.charAt(j-1) == ':')
      i = j-1;

    String field;
    if (i == -1 || i >= j) {
      field = "";
    } else {
      field = phrase.substring(0, i+1);
    }
    this.field = field;
    return field;
  }

  private transient String text;

  /**
   * Returns the text of the query without the surrounding double quotes
   *
   * @return the text of the query without the surrounding double quotes
   */
  public String getText() {
    if (this.text != null)
      return this.text;

    // Skips one quote right after the field and drops one trailing quote. Example: title:"release
    // notes" (21 chars) gives substring(7, 20), which is release notes. A lone '"' gives "".
    int i = this.getField().length();
    int j = phrase.length();
    if (i < j && phrase.charAt(i) == '"')
      ++i;
    if (i < j && phrase.charAt(j-1) == '"')
      --j;
    String text = phrase.substring(i, j);
    this.text = text;
    return text;
  }

  /**
   * Gets the modifier.
   *
   * @return the modifier
   */
  public char getModifier() { return this.modifier; }

  /**
   * Gets a copy with an alternate modifier.
   * Useful for walking a Query tree.
   *
   * @param modifier the query modifier.
   * @return a new query that behaves like the receiver, but with
   *         the given modifier.
   */
  PhraseQuery asModified(char modifier) {
    // The full phrase goes through the phrase constructor, which splits it back into the same
    // field and text.
    return new PhraseQuery(phrase, modifier, locale);
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Comparison
  //
  //////////////////////////////////////////////////////////////////////

  /**
   * Compares this <code>PhraseQuery</code> to the specified object.
   * The result is <code>true</code> if and only if the argument is
   * not <code>null</code> and is a <code>PhraseQuery</code> object
   * with the same field, text, modifier and <code>locale</code>.
   *
   * @param o  the object to compare this <code>PhraseQuery</code>
   *           against.
   * @return <code>true</code> if the given object is equal to this
   *         object; <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (this.getClass() != o.getClass()) return false;
    PhraseQuery q = (PhraseQuery) o;
    if (this.modifier != q.modifier) return false;
    // Compares the parsed text and field rather than phrase. Both constructors keep phrase equal
    // to field + quote + text + quote, so the result is the same.
    if (!this.getText().equals(q.getText())) return false;
    if (!this.getField().equals(q.getField())) return false;
    if (!this.locale.equals(q.locale)) return false;
    return true;
  }

  /**
   * Computes the hash code of the object.
   *
   * @return the hash code of the object
   */
  public int hashCode() {
    // 0 marks "not computed"; a hash that is truly 0 is recomputed on each call.
    int hashCode = this.hashCode;
    if (hashCode != 0)
      return hashCode;
    hashCode = this.getClass().hashCode();
    if (locale != null)
      hashCode = (hashCode << 1) ^ locale.hashCode();
    hashCode = (hashCode << 1) ^ this.getText().hashCode();
    hashCode = (hashCode << 1) ^ this.getField().hashCode();
    hashCode = (hashCode << 1) ^ ((int) modifier);
    this.hashCode = hashCode;
    return hashCode;
  }

  private transient int hashCode;

  /**
   * Converts to string representation.
   *
   * @return the string representation of the object
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(128);
    sb.append("PhraseQuery(");
    Util.appendRepr(sb, this.phrase);
    // Modifier and locale are written only when either differs from OPTIONAL and the current
    // default locale, so the output depends on the JVM default locale at call time. When only the
    // locale differs, OPTIONAL is still printed before it.
    if ((this.modifier != Query.OPTIONAL) ||
        (!this.locale.equals(Locale.getDefault()))) {
      sb.append(',');
      switch (modifier) {
      case Query.OPTIONAL:
        sb.append("Query.OPTIONAL");
        break;
      case Query.EXCLUDED:
        sb.append("Query.EXCLUDED");
        break;
      case Query.REQUIRED:
        sb.append("Query.REQUIRED");
        break;
      }
      if (!this.locale.equals(Locale.getDefault())) {
        sb.append(',');
        Util.appendRepr(sb, this.locale);
      }
    }
    sb.append(')');
    return sb.toString();
  }
}
