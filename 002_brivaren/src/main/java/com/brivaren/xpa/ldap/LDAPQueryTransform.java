/*
 * Turns a tree of search queries into an RFC 2254 LDAP filter string by walking it. toLDAP drives
 * one shared walker whose walk overloads each return a filter fragment, or null for nodes that
 * have no LDAP form. Word and phrase terms are escaped and wrapped as substring matches on fixed
 * attributes, on a mapped field name, or on an attribute named inside the field. Composite queries
 * sort their children by modifier into required, excluded and optional lists and join them with &
 * or |. A null result means no filter could be built, and QueryNotSupportedException signals a '+'
 * or '-' term of a kind LDAP cannot express.
 */
package com.brivaren.xpa.ldap;

import com.brivaren.xpa.search.BreakQuery;
import com.brivaren.xpa.search.DateRangeQuery;
import com.brivaren.xpa.search.FilterQuery;
import com.brivaren.xpa.search.LinkQuery;
import com.brivaren.xpa.search.NullQuery;
import com.brivaren.xpa.search.PhraseQuery;
import com.brivaren.xpa.search.Query;
import com.brivaren.xpa.search.QueryNotSupportedException;
import com.brivaren.xpa.search.QueryWalker;
import com.brivaren.xpa.search.SequenceQuery;
import com.brivaren.xpa.search.SubsetQuery;
import com.brivaren.xpa.search.TopicQuery;
import com.brivaren.xpa.search.URLQuery;
import com.brivaren.xpa.search.WordQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Transforms queries into LDAP query expressions. A detailed explanation of the LDAP v3
 * search expressions may be found in RFC 2254.
 */
public final class LDAPQueryTransform extends QueryWalker {
      /**
       * Selects how walkSubqueries treats children with a space modifier: under OR they become
       * optional terms, under AND required ones.
       */
      private static final int OR = 1;
      private static final int AND = 2;
      /**
       * Maps a user field prefix to an LDAP attribute name. It is filled by the constructor, so it
       * stays empty until the first instance exists, and it is static, so every instance shares
       * it.
       */
      private static Map fieldnames = new HashMap();
      /**
       * Created on the first toLDAP call and reused by every later call.
       */
      private static LDAPQueryTransform transformer = null;

      /**
       * Transform a query into a LDAP query expression.
       *
       * @param q the query to transform.
       * @return a String containing an LDAP query expression, or null, if no valid expression exists.
       */
      public static String toLDAP(Query q) throws QueryNotSupportedException {
            // Creating the instance here is also what registers the "title:" mapping in
            // fieldnames.
            if (transformer == null) {
                  transformer = new LDAPQueryTransform();
            }
            // A top-level word or phrase with modifier '-' yields null instead of a filter, so a
            // query made only of an exclusion produces no search expression.
            if (q instanceof WordQuery && ((WordQuery) q).getModifier() == '-')
                  return null;
            if (q instanceof PhraseQuery && ((PhraseQuery) q).getModifier() == '-')
                  return null;
            // Every walk overload below returns either a String or null, which is why this cast
            // holds.
            return (String) transformer.walk(q);
      }


      /**
       * Creates a new LDAPQueryTransform.
       */
      public LDAPQueryTransform() {
            // Runs on every construction and puts the same entry again; a "title:" field is
            // searched in the cn attribute.
            fieldnames.put("title:", "cn");
      }

      /**
       * Formats the low 8 bits of b as lowercase hex padded to two digits, e.g. '(' gives "28" and
       * NUL gives "0" padded to "00".
       */
      private static final String hex2(byte b) {
            String s = Integer.toHexString(b & 0xFF);

            while (s.length() < 2) {
                  s = "0" + s;
            }
            return s;
      }


      /**
       * Transform a String according to the RFC 2254 rules for transforming raw user input
       * into a LDAP query expression clause.
       *
       * The rules are simple: Replace a<br>
       * <table border=0>
       * <tr><td><tt>*</tt><td>with an LDAP wildcard <tt>*</tt></td></tr>
       * <tr><td><tt>?</tt><td>with an LDAP wildcard <tt>*</tt></td></tr>
       * <tr><td>ascii nul:<td><tt>\00</tt></td></tr>
       * <tr><td><tt>'\\'</tt>:<td><tt>\5c</tt></td></tr>
       * <tr><td><tt>'('</tt>:<td><tt>\28</tt></td></tr>
       * <tr><td><tt>')'</tt>:<td><tt>\29</tt></td></tr>
       * <tr><td>anything non-ascii:<td>kept as is</td></tr>
       * </table>
       *
       * @param text the text to transformed.
       * @return the transformed text.
       */
      private static final String RFC2254transform(String text) {
            StringBuffer s = new StringBuffer(2 * text.length());

            for (int i = 0; i < text.length(); i++) {
                  char ch = text.charAt(i);

                  // Characters at or above 0x80 are copied unchanged; only ASCII characters are
                  // escaped or rewritten.
                  if (ch >= 0x80) {
                        s.append(ch);       // allow unicode as is
                        continue;
                  }
                  switch (ch) {
                        // The filter metacharacters and NUL become a backslash plus two hex
                        // digits, e.g. "a(b" becomes "a\28b".
                        case '\\':
                        case '(':
                        case ')':
                        case '\000':
                              s.append("\\" + hex2((byte) ch));
                              break;
                        // '?' is rewritten to the LDAP wildcard, while '*' reaches the default
                        // case and is copied, so both act as wildcards.
                        case '?':
                              s.append('*');
                              break;
                        default:
                              s.append(ch);
                        }
            }
            return s.toString();
      }

      /**
       * Runs on the raw text because escaping turns '?' into '*'; both characters mark the term as
       * a wildcard term.
       */
      private static final boolean hasWildcard(String text) {
            if (text.indexOf('*') != -1) {
                  return true;
            }
            if (text.indexOf('?') != -1) {
                  return true;
            }
            return false;
      }

      /**
       * Accepts only non-empty strings of ASCII letters, digits, '-', '.' and ';', so an attribute
       * name taken from a user field contains none of '(', ')', '=' or '*'.
       */
      private static final boolean isAttributeDescription(String attr) {
            if (attr.length() == 0) {
                  return false;
            }
            for (int i = 0; i < attr.length(); i++) {
                  char ch = attr.charAt(i);

                  if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                        || (ch >= '0' && ch <= '9') || ch == '-' || ch == '.' || ch == ';')) {
                        return false;
                  }
            }
            return true;
      }

      /**
       * Always yields a substring match with '*' on both sides of the text; a leading or trailing
       * '*' in a wildcard term stands in for the added one. Traces: "smith" gives "(cn=*smith*)",
       * "smi*" gives "(cn=*smi*)", "*son" gives "(cn=*son*)".
       */
      private static final void makeStringMatch(StringBuffer sb, String attr, String text, boolean isWildcard) {
            sb.append("(");
            sb.append(attr);
            if (isWildcard && text.startsWith("*")) {
                  sb.append("=");
            } else {
                  sb.append("=*");
            }
            sb.append(text);
            if (isWildcard && text.endsWith("*")) {
                  sb.append(")");
            } else {
                  sb.append("*)");
            }
      }

      /**
       * Builds an approximate match such as "(cn~=smith)", with no wildcards added.
       */
      private static final void makePhoneticMatch(StringBuffer sb, String attr, String text) {
            sb.append("(");
            sb.append(attr);
            sb.append("~=");
            sb.append(text);
            sb.append(")");
      }

      /**
       * Escapes the word, picks attributes from its field, and wraps the result in (! ...) when
       * the modifier is '-'.
       */
      protected final Object walk(WordQuery q, Object params, Object state) {
            boolean isWildcard = hasWildcard(q.getText());
            String text = RFC2254transform(q.getText());
            String field = q.getField();
            // Empty text would turn into match-all fragments like "(cn=**)", so the term returns
            // null and drops out.
            if (text.length() == 0) {
                  return null;
            }
            StringBuffer sb = new StringBuffer(200);

            // With no field, the word is ORed across several attributes, e.g. "smith" gives
            // "(|(cn=*smith*)(mail=*smith*)(title=*smith*)(ou=*smith*)(cn~=smith)(description=*smith*))".
            if (field == null || field.length() == 0) {
                  sb.append("(|");
                  makeStringMatch(sb, "cn", text, isWildcard);
                  makeStringMatch(sb, "mail", text, isWildcard);
                  makeStringMatch(sb, "title", text, isWildcard);
                  makeStringMatch(sb, "ou", text, isWildcard);
                  // The approximate match is left out for wildcard text, and both it and
                  // description are left out for an excluded word, so a negated word is tested
                  // only on cn, mail, title and ou.
                  if (! isWildcard && q.getModifier() != '-')
                        makePhoneticMatch(sb, "cn", text);
                  if (q.getModifier() != '-')
                        makeStringMatch(sb, "description", text, isWildcard);
                  sb.append(")");
            } else if (field.startsWith("LDAP.") && field.length() > 6) {
                  String attr = field.substring(5, field.length() - 1);

                  // only attribute descriptions as defined by RFC 2254 are accepted here
                  if (!isAttributeDescription(attr)) {
                        return null;
                  }
                  makeStringMatch(sb, attr, text, isWildcard);
            } else if (fieldnames.containsKey(field)) {
                  // Mapped names such as "title:" are searched in their single mapped attribute.
                  makeStringMatch(sb, (String) fieldnames.get(field), text, isWildcard);
            } else {
                  // An unknown field makes the whole term return null, so it drops out of its
                  // enclosing query.
                  return null;
            }
            // Negation wraps the entire fragment, e.g. "(!(cn=*x*))", or the whole OR group when
            // there is no field.
            if (q.getModifier() == '-') {
                  sb.insert(0, "(!");
                  sb.append(")");
            }
            return sb.toString();
      }

      /**
       * Works like the word case, but with no field it searches cn, title, ou and description,
       * with no mail or approximate match, and description is included even when the phrase is
       * excluded.
       */
      protected final Object walk(PhraseQuery q, Object params, Object state) {
            boolean isWildcard = hasWildcard(q.getText());
            String text = RFC2254transform(q.getText());
            String field = q.getField();
            if (text.length() == 0) {
                  return null;
            }
            StringBuffer sb = new StringBuffer(200);

            if (field == null || field.length() == 0) {
                  sb.append("(|");
                  makeStringMatch(sb, "cn", text, isWildcard);
                  makeStringMatch(sb, "title", text, isWildcard);
                  makeStringMatch(sb, "ou", text, isWildcard);
                  makeStringMatch(sb, "description", text, isWildcard);
                  sb.append(")");
            } else if (field.startsWith("LDAP.") && field.length() > 6) {
                  String attr = field.substring(5, field.length() - 1);

                  // only attribute descriptions as defined by RFC 2254 are accepted here
                  if (!isAttributeDescription(attr)) {
                        return null;
                  }
                  makeStringMatch(sb, attr, text, isWildcard);
            } else if (fieldnames.containsKey(field)) {
                  makeStringMatch(sb, (String) fieldnames.get(field), text, isWildcard);
            } else {
                  return null;
            }
            if (q.getModifier() == '-') {
                  sb.insert(0, "(!");
                  sb.append(")");
            }
            return sb.toString();
      }

      /**
       * In a sequence, children without a modifier are optional, so at least one must match;
       * filters and subsets below make them required.
       */
      protected Object walk(SequenceQuery q, Object params, Object state) throws QueryNotSupportedException {
            return walkSubqueries(q.getSubQueries(), OR, params, state);
      }

      protected Object walk(FilterQuery q, Object params, Object state) throws QueryNotSupportedException {
            return walkSubqueries(q.getSubQueries(), AND, params, state);
      }

      protected Object walk(SubsetQuery q, Object params, Object state) throws QueryNotSupportedException {
            return walkSubqueries(q.getSubQueries(), AND, params, state);
      }

      /**
       * Returns null so these kinds add nothing; walkSubqueries skips date ranges, breaks and null
       * queries outright and rejects link, topic and URL children marked '+' or '-'.
       */
      protected final Object walk(DateRangeQuery q, Object params, Object state) throws QueryNotSupportedException {
            return null;        // not meaningful in ldap queries
      }

      protected final Object walk(LinkQuery q, Object params, Object state) throws QueryNotSupportedException {
            return null;        // not meaningful in ldap queries
      }

      protected final Object walk(TopicQuery q, Object params, Object state) throws QueryNotSupportedException {
            return null;        // not meaningful in ldap queries
      }

      protected final Object walk(URLQuery q, Object params, Object state) throws QueryNotSupportedException {
            return null;        // not meaningful in ldap queries
      }

      protected final Object walk(BreakQuery q, Object params, Object state) {
            return null;        // not meaningful in ldap queries
      }

      protected final Object walk(NullQuery q, Object params, Object state) {
            return null;        // not meaningful in ldap queries
      }

      /**
       * First sorts the children into required, excluded and optional lists, then emits either one
       * (&...) holding required fragments, excluded fragments and possibly an (|...) of optional
       * ones, or one plain (|...) of optional fragments.
       */
      String walkSubqueries(Query[] subqueries, int defaultOp, Object params, Object state) throws QueryNotSupportedException {
          List required = new ArrayList();
          List excluded = new ArrayList();
          List optional = new ArrayList();

          for (int i = 0; i < subqueries.length; i++) {
              // These children are ignored entirely and do not count toward any list.
              if (subqueries[i] instanceof BreakQuery
                      || subqueries[i] instanceof NullQuery
                      || subqueries[i] instanceof DateRangeQuery) {
                  // not meaningful in ldap queries--ignore
              } else if (subqueries[i] instanceof WordQuery
                      || subqueries[i] instanceof PhraseQuery
                      || subqueries[i] instanceof LinkQuery
                      || subqueries[i] instanceof TopicQuery
                      || subqueries[i] instanceof URLQuery

                      ) {

                  // A modifier other than ' ', '+' or '-' matches no case in the switch below, so
                  // that child is dropped.
                  char modifier;

                  if (subqueries[i] instanceof WordQuery) {
                      modifier = ((WordQuery) subqueries[i]).getModifier();
                  } else if (subqueries[i] instanceof PhraseQuery) {
                      modifier = ((PhraseQuery) subqueries[i]).getModifier();
                  } else if (subqueries[i] instanceof LinkQuery) {
                      modifier = ((LinkQuery) subqueries[i]).getModifier();
                  } else if (subqueries[i] instanceof TopicQuery) {
                      modifier = ((TopicQuery) subqueries[i]).getModifier();
                  } else if (subqueries[i] instanceof URLQuery) {
                      modifier = ((URLQuery) subqueries[i]).getModifier();
                  } else {
                      // Cannot be reached, since the enclosing test admits only the five types
                      // checked above.
                      throw new QueryNotSupportedException("Unknown error");
                  }

                  switch (modifier) {
                      case ' ':
                          if (defaultOp == OR) {
                              optional.add(subqueries[i]);
                          } else {
                              required.add(subqueries[i]);
                          }
                          break;
                      case '+':
                          required.add(subqueries[i]);

                          // Throwing here discards the partly built lists, so any required link,
                          // topic or URL term fails the whole query.
                          if (!isMeaningful(subqueries[i])) {
                              throw new QueryNotSupportedException("Required element not meaningful in LDAP");
                          }
                          break;
                      case '-':
                          excluded.add(subqueries[i]);

                          if (!isMeaningful(subqueries[i])) {
                              throw new QueryNotSupportedException("Excluded element not meaningful in LDAP");
                          }
                          break;
                      }
              } else if (subqueries[i] instanceof FilterQuery
                      || subqueries[i] instanceof SequenceQuery
                      || subqueries[i] instanceof SubsetQuery) {
                  // Nested composite queries carry no modifier and follow the default operator:
                  // required under AND, optional under OR.
                  if (defaultOp == AND) {
                      required.add(subqueries[i]);
                  } else {
                      optional.add(subqueries[i]);
                  }
              }
          }
          // With no required or optional terms there is nothing positive to match, so a list of
          // only exclusions yields null.
          if (required.size() == 0 && optional.size() == 0) {
              return null;
          } else if (optional.size() == 1 && required.size() == 0) {
              required.add(optional.get(0));
              optional.clear();
          }

          StringBuffer ldapQuery = new StringBuffer(200);
          // The & form is used for AND, and for OR whenever a required or excluded term exists;
          // e.g. sequence "a -b" gives "(&(!B)(|A))", where A and B are the word fragments.
          if (defaultOp == AND || (defaultOp == OR && required.size() + excluded.size() != 0)) {
              int terms = 0;
              ldapQuery.append("(&");
              Iterator iter = required.iterator();
              while (iter.hasNext()) {
                  Query q = (Query) iter.next();
                  if (isMeaningful(q)) {
                      String ldapSubquery = (String) walk(q, params, state);
                      // Null fragments are skipped; terms counts only required and optional
                      // fragments.
                      if (ldapSubquery != null) {
                          ldapQuery.append(ldapSubquery);
                          terms++;
                      }
                  }
              }
              // Excluded fragments already carry their own (! ...) from the word or phrase walk
              // and do not add to terms, so excluded terms alone cannot make the result non-null.
              iter = excluded.iterator();
              while (iter.hasNext()) {
                  Query q = (Query) iter.next();
                  if (isMeaningful(q)) {
                      String ldapSubquery = (String) walk(q, params, state);
                      if (ldapSubquery != null) {
                          ldapQuery.append(ldapSubquery);
                      }
                  }
              }
              if (defaultOp == AND && required.size() == 0) {
                  iter = optional.iterator();
                  while (iter.hasNext()) {
                      Query q = (Query) iter.next();
                      if (isMeaningful(q)) {
                          String ldapSubquery = (String) walk(q, params, state);
                          if (ldapSubquery == null) {
                              return null;
                          } else if (ldapSubquery != null) {
                              ldapQuery.append(ldapSubquery);
                              terms++;
                          }
                      }
                  }
              }
              // Optional terms are grouped only when there is no required term; if any required
              // term exists, optional ones are left out of the filter.
              if (defaultOp == OR && optional.size() > 0 && required.size() == 0) {
                  iter = optional.iterator();
                  boolean putOR = false;
                  while (iter.hasNext()) {
                      Query q = (Query) iter.next();
                      if (isMeaningful(q)) {
                          String ldapSubquery = (String) walk(q, params, state);
                          if (ldapSubquery != null) {
                              if (!putOR) {
                                  ldapQuery.append("(|");
                                  putOR = true;
                              }
                              ldapQuery.append(ldapSubquery);
                              terms++;
                          }
                      }
                  }
                  if (putOR) {
                      ldapQuery.append(")");
                  }
              }
              ldapQuery.append(")");
              // If every required and optional fragment came back null, the whole group returns
              // null rather than an empty "(&)".
              if (terms > 0) {
                  return ldapQuery.toString();
              } else {
                  return null;
              }
          } else if (defaultOp == OR) {
              // Plain OR case: at least two optional terms and nothing required or excluded,
              // joined as "(|A B)" with only non-null fragments counted.
              int terms = 0;
              ldapQuery.append("(|");
              Iterator iter = optional.iterator();
              while (iter.hasNext()) {
                  Query q = (Query) iter.next();
                  if (isMeaningful(q)) {
                      String ldapSubquery = (String) walk(q, params, state);
                      if (ldapSubquery != null) {
                          ldapQuery.append(ldapSubquery);
                          terms++;
                      }
                  }
              }
              ldapQuery.append(")");
              if (terms > 0) {
                  return ldapQuery.toString();
              } else {
                  return null;
              }
          } else {
              // Reached only for a defaultOp other than OR or AND.
              throw new QueryNotSupportedException("Unknown error");
          }
      }

      /**
       * Link, topic and URL queries have no LDAP form; every other kind counts as meaningful.
       */
      private boolean isMeaningful(Query q) {
          if (q instanceof LinkQuery
                || q instanceof TopicQuery
                || q instanceof URLQuery
                ) {
              return false;
          } else {
              return true;
          }
      }
}
