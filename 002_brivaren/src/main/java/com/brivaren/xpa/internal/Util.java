/*
 * Collects static helpers: fixed-width hex formatting, quoted debug representations of strings,
 * URLs, dates and locales, joining and splitting strings, form-style URL encoding and HTML
 * escaping. The hex and URL-encoding routines share the lowercase digits table. URL encoding also
 * consults the ASCII dontNeedEncoding table built in a static initializer. Loading the class also
 * looks up two optional classes by name and keeps null where they are absent. newURL falls back to
 * a handler that accepts unknown protocols but refuses to connect.
 */
package com.brivaren.xpa.internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public final class Util {

    /**
     * Lowercase hex digits indexed by nibble value 0 to 15, shared by the hex and URL-encoding
     * methods.
     */
    private final static char[] digits =
        { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
          'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Fills four chars from the right, one nibble per step, so the output is always zero-padded;
   * (short)-1 gives "ffff". Sign bits brought in by the widening shift never reach the four
   * nibbles that are read.
   */
  public static String hex(short i) {
    char[] buf = new char[4];

    for (int j=3; j>=0; j--) {
      buf[j] = digits[i & 0xf];
      i >>>= 4;
    }
    return new String(buf);
  }


  /**
   * Same scheme with eight digits, so 255 gives "000000ff".
   */
  public static String hex(int i) {
    char [] buf = new char[8];

    for (int j=7; j>=0; j--) {
      buf[j] = digits[i & 0xf];
      i >>>= 4;
    }
    return new String(buf);
  }


  /**
   * Sixteen digits; the mask uses a long literal and the result is cast back to int to index the
   * table.
   */
  public static String hex(long i) {
    char [] buf = new char[16];

    for (int j=15; j>=0; j--) {
      buf[j] = digits[(int) (i & 0xfL)];
      i >>>= 4;
    }
    return new String(buf);
  }

  /**
   * Writes s as a double-quoted literal, prefixing only quote and backslash with a backslash, so
   * a"b becomes "a\"b". A null string is written unquoted as null.
   */
  public static void appendRepr(StringBuffer sb, final String s) {
    if (s != null) {
      final int length = s.length();
      sb.append('\"');
      for (int i=0; i < length; ++i) {
        final char c = s.charAt(i);
        if (c == '\"' || c == '\\')
          sb.append('\\');
        sb.append(c);
      }
      sb.append('\"');
    } else {
      sb.append("null");
    }
  }

  /**
   * Wraps the URL's string form, quoted by the String overload, as URL("...").
   */
  public static void appendRepr(StringBuffer sb, URL u) {
    if (u == null) {
      sb.append("null");
    } else {
      sb.append("URL(");
      Util.appendRepr(sb, u.toString());
      sb.append(')');
    }
  }

  public static void appendRepr(StringBuffer sb, Date d) {
    if (d == null) {
      sb.append("null");
    } else {
      sb.append("Date(");
      Util.appendRepr(sb, d.toString());
      sb.append(')');
    }
  }

  /**
   * The default locale is tested first, so a locale equal to both the default and a named constant
   * prints as Locale.getDefault().
   */
  public static void appendRepr(StringBuffer sb, Locale l) {
    if (l == null) {
      sb.append("null");
    } else if (l.equals(Locale.getDefault())) {
      sb.append("Locale.getDefault()");
    } else if (l.equals(Locale.ENGLISH)) {
      sb.append("Locale.ENGLISH");
    } else if (l.equals(Locale.FRENCH)) {
      sb.append("Locale.FRENCH");
    } else if (l.equals(Locale.ITALIAN)) {
      sb.append("Locale.ITALIAN");
    } else if (l.equals(Locale.GERMAN)) {
      sb.append("Locale.GERMAN");
    } else if (l.equals(Locale.CANADA)) {
      sb.append("Locale.CANADA");
    } else if (l.equals(Locale.CANADA_FRENCH)) {
      sb.append("Locale.CANADA_FRENCH");
    } else if (l.equals(Locale.CHINA)) {
      sb.append("Locale.CHINA");
    } else if (l.equals(Locale.CHINESE)) {
      sb.append("Locale.CHINESE");
    } else if (l.equals(Locale.FRANCE)) {
      sb.append("Locale.FRANCE");
    } else if (l.equals(Locale.GERMANY)) {
      sb.append("Locale.GERMANY");
    } else if (l.equals(Locale.ITALY)) {
      sb.append("Locale.ITALY");
    } else if (l.equals(Locale.JAPAN)) {
      sb.append("Locale.JAPAN");
    } else if (l.equals(Locale.JAPANESE)) {
      sb.append("Locale.JAPANESE");
    } else if (l.equals(Locale.KOREA)) {
      sb.append("Locale.KOREA");
    } else if (l.equals(Locale.KOREAN)) {
      sb.append("Locale.KOREAN");
    } else if (l.equals(Locale.PRC)) {
      sb.append("Locale.PRC");
    } else if (l.equals(Locale.SIMPLIFIED_CHINESE)) {
      sb.append("Locale.SIMPLIFIED_CHINESE");
    } else if (l.equals(Locale.TAIWAN)) {
      sb.append("Locale.TAIWAN");
    } else if (l.equals(Locale.TRADITIONAL_CHINESE)) {
      sb.append("Locale.TRADITIONAL_CHINESE");
    } else if (l.equals(Locale.UK)) {
      sb.append("Locale.UK");
    } else if (l.equals(Locale.US)) {
      sb.append("Locale.US");
    } else {
      // Locales with no named constant print as Locale("lang","country"), with a third quoted part
      // only when the variant is non-empty.
      sb.append("Locale(");
      Util.appendRepr(sb, l.getLanguage());
      sb.append(',');
      Util.appendRepr(sb, l.getCountry());
      String variant = l.getVariant();
      if (variant != null && !variant.equals("")) {
	sb.append(',');
	Util.appendRepr(sb, variant);
      }
      sb.append(')');
    }
  }

  public static final String join(String[] a){
    return join(a," ");
  }

  /**
   * Presizes the buffer to the exact result length: the element lengths plus one delimiter between
   * each pair. An empty array yields the empty string.
   */
  public static final String join(String[] a,String delim) {
    if (a.length < 1)
      return "";

    int bufferSize = 0;
    for (int i=0;i<a.length;i++){
      bufferSize += a[i].length();
    }
    bufferSize += delim.length() * (a.length-1);

    StringBuffer sb = new StringBuffer(bufferSize);
    for (int i=0;i<a.length;i++){
      if (i!=0)
        sb.append(delim);
      sb.append(a[i]);
    }
    return sb.toString();
  }

  public static final String join(Collection c){
    return join(c," ");
  }

  /**
   * Only String elements are appended. Other elements are skipped without leaving a delimiter, so
   * [a, 3, b] joins to "a b".
   */
  public static final String join(Collection c, String delim){
    StringBuffer sb = new StringBuffer(200);
    Iterator i=c.iterator();
    boolean first = true;
    while(i.hasNext()){
      Object o=i.next();
      if (o instanceof String){
        if (!first)
          sb.append(delim);
        first=false;
        sb.append((String)o);
      }
    }
    return sb.toString();
  }

  public static final String[] split(String s){
    return split(s,null);
  }
  /**
   * Empty input returns an empty array, and a null delimiter makes StringTokenizer use its default
   * whitespace set. Runs of delimiters yield no empty tokens, and countTokens sizes the array
   * before it is filled.
   */
  public static final String[] split(String s,String delim){
    if (s.equals("")){
      return new String[0];
    }
    StringTokenizer st;
    if (delim==null){
      st = new StringTokenizer(s);
    } else {
      st = new StringTokenizer(s,delim);
    }
    int numTokens = st.countTokens();
    String [] tokens = new String[numTokens];
    int i=0;
    while (st.hasMoreTokens()){
      tokens[i]=st.nextToken();
      i++;
    }
    return tokens;
  }

  private static final String queryTokens = " \t\n\r\f:,|\"";
  public static final String[] tokenizeQuery(String s){
    if (s.equals("")){
      return new String[0];
    }
    StringTokenizer st;
    // With returnDelims true, each delimiter comes back as its own one-character token, so "a:b c"
    // gives a, :, b, space, c.
    st = new StringTokenizer(s,queryTokens,true);
    int numTokens = st.countTokens();
    String [] tokens = new String[numTokens];
    int i=0;
    while (st.hasMoreTokens()){
      tokens[i]=st.nextToken();
      i++;
    }
    return tokens;
  }

  /**
   * Indexed by ASCII code 0 to 127; true marks characters copied through without a percent escape.
   */
  static final boolean[] dontNeedEncoding;
  static {
    dontNeedEncoding=new boolean[128];
    for (int i='a';i<='z';i++)
      dontNeedEncoding[i] = true;
    for (int i='A';i<='Z';i++)
      dontNeedEncoding[i] = true;
    for (int i='0';i<='9';i++)
      dontNeedEncoding[i] = true;
    // Space is marked here so it skips escaping, but the encoders then emit it as +.
    dontNeedEncoding[' '] = true;

    dontNeedEncoding['!']=true;
    dontNeedEncoding['"']=true;
    dontNeedEncoding['$']=true;
    dontNeedEncoding['(']=true;
    dontNeedEncoding[')']=true;
    dontNeedEncoding['*']=true;
    dontNeedEncoding[',']=true;
    dontNeedEncoding['-']=true;
    dontNeedEncoding['.']=true;
    dontNeedEncoding['/']=true;
    dontNeedEncoding[':']=true;
    dontNeedEncoding[';']=true;
    dontNeedEncoding['<']=true;
    dontNeedEncoding['>']=true;
    dontNeedEncoding['@']=true;
    dontNeedEncoding['[']=true;
    dontNeedEncoding['\'']=true;
    dontNeedEncoding['\\']=true;
    dontNeedEncoding[']']=true;
    dontNeedEncoding['^']=true;
    dontNeedEncoding['_']=true;
    dontNeedEncoding['`']=true;
    dontNeedEncoding['{']=true;
    dontNeedEncoding['|']=true;
    dontNeedEncoding['}']=true;
    dontNeedEncoding['~']=true;
  }

  /**
   * Bytes are signed, so values 128 to 255 arrive negative and take the escape branch before any
   * table lookup. The escape prints the byte's two nibbles, so -61 (0xc3) gives %c3.
   */
  public static void urlEncode(StringBuffer sb,byte[] bytes){
    boolean[] dontNeedEncoding = Util.dontNeedEncoding;
    char[] digits = Util.digits;

    for (int i = 0; i < bytes.length; ++i){
      int b = bytes[i];
      if (b >= 0 && dontNeedEncoding[b]) {
	if (b == ' ')
	  b = '+';
	sb.append((char)b);
      } else {
	sb.append('%');
	sb.append(digits[(b >> 4) & 0x0f]);
	sb.append(digits[b & 0x0f ]);
      }
    }
  }

  public static void urlEncode(StringBuffer sb,String s) throws UnsupportedEncodingException {
    boolean[] dontNeedEncoding = Util.dontNeedEncoding;
    char[] digits = Util.digits;
    final int length=s.length();
    for (int i = 0; i < length; ++i){
      char c = s.charAt(i);
      // At the first non-ASCII char, the rest of the string is encoded as UTF-8 bytes by the byte
      // overload and the loop ends. The ASCII prefix has already been written by then.
      if (c >= 128) {
        // Switch to UTF8
        String u = s.substring(i);
        Util.urlEncode(sb,u.getBytes("UTF8"));
        break;
      }
      if (c < 128 && dontNeedEncoding[c]) {
	if (c == ' ')
	  c = '+';
	sb.append(c);
      } else {
	sb.append('%');
	sb.append(digits[(c >> 4) & 0x0f]);
	sb.append(digits[c & 0x0f ]);
      }
    }
  }

  public static void urlEncode(StringBuffer sb,Object o) throws UnsupportedEncodingException {
    Util.urlEncode(sb,o.toString());
  }

  /**
   * Returns s itself when nothing needs encoding. Otherwise the whole string is re-encoded into a
   * buffer with a quarter extra capacity. If the first hit is ASCII, the String overload encodes
   * it from the start; if not, the whole string is encoded as UTF-8 bytes, which leaves the ASCII
   * prefix unchanged.
   */
  public static String urlEncode(String s) throws UnsupportedEncodingException {
    boolean[] dontNeedEncoding = Util.dontNeedEncoding;
    char[] digits = Util.digits;
    final int length=s.length();
    // Optimize for the common case
    for (int i = 0; i < length; ++i) {
      char c = s.charAt(i);
      // c >= 128 is tested first so the table is never indexed out of range. Space counts as
      // needing work because it becomes +.
      if (c >= 128 || !dontNeedEncoding[c] || c == ' ') {
        StringBuffer sb = new StringBuffer((length*5)/4);
        if (c < 128) {
          Util.urlEncode(sb,s);
        } else {
          Util.urlEncode(sb,s.getBytes("UTF8"));
        }
        return sb.toString();
      }
    }
    return s;
  }

  public static String urlEncode(Object o) throws UnsupportedEncodingException {
    return Util.urlEncode(o.toString());
  }

  /**
   * Copies nothing until the first of " & < > appears, then appends the prefix once and continues
   * char by char, so "a<b" becomes a&lt;b. If none appears, s is appended whole.
   */
  public static void htmlEncode(StringBuffer sb, String s) {
    boolean encoded = false;
    final int len = s.length();
    for (int i=0; i < len; ++i) {
      final char c = s.charAt(i);
      if (c == '\"' || c == '&' || c == '<' || c == '>') {
        if (! encoded) {
          sb.append(s.substring(0,i));
          encoded = true;
        }
        switch (c) {
        case '\"': sb.append("&quot;"); break;
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        }
      } else if (encoded) {
        sb.append(c);
      }
    }
    if (! encoded) {
      sb.append(s);
    }
  }

  public static String htmlEncode(String s) {
    // The twenty extra chars leave room for a few entity expansions.
    StringBuffer sb = new StringBuffer(s.length() + 20);
    Util.htmlEncode(sb,s);
    return sb.toString();
  }

  /**
   * Null means the named class could not be loaded when this class was initialised.
   */
  public static Class cookieModule = null;
  public static Class redirectionModule = null;

  static {
    try {
      cookieModule = Class.forName("com.brivaren.HTTPClient.CookieModule");
    } catch (ClassNotFoundException e) {
      // Ignore if not there
    }
    try {
      redirectionModule = Class.forName("com.brivaren.HTTPClient.RedirectionModule");
    } catch (ClassNotFoundException e) {
      // Ignore if not there
    }
  }

  /**
   * Lets URL objects be built for protocols the runtime has no handler for. Any attempt to open
   * one throws MalformedURLException naming the protocol.
   */
  private static final class StreamHandler extends URLStreamHandler {
    public URLConnection openConnection (URL u) throws IOException {
      throw new MalformedURLException("unknown protocol: "+u.getProtocol());
    }
  }

  private static URLStreamHandler streamHandler = new StreamHandler();

  /**
   * The standard constructor is tried first so known protocols keep their normal handlers. Only
   * when it rejects the string is the fallback handler attached.
   */
  public static URL newURL(String urlString)
    throws MalformedURLException {
    try {
      return new URL(urlString);
    } catch (MalformedURLException e) {
      return new URL(null,urlString,streamHandler);
    }
  }
}
