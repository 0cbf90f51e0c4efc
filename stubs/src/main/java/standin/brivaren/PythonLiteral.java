// Stand-in for the Brivaren search server: reads the Python literals the XPA client writes into
// requests (key lists, value dictionaries, hits maps), and the stand-in's own data file.
package standin.brivaren;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one Python literal: strings in single or double quotes with an optional u prefix and the
 * usual backslash escapes (octal, x and u), ints, floats, None, True, False, lists, tuples and
 * dictionaries, trailing commas allowed. Tuples become
 * Object[], lists ArrayList, dictionaries LinkedHashMap, ints Integer (Long when too large),
 * floats Double. '#' starts a comment that runs to the end of the line.
 */
final class PythonLiteral
{
    private final String text;
    private int pos;

    private PythonLiteral(String text)
    {
	this.text = text;
    }

    /** Parses the whole text as one literal. */
    static Object parse(String text)
    {
	PythonLiteral parser = new PythonLiteral(text);
	Object value = parser.value();
	parser.skipSpace();
	if (parser.pos < text.length()) {
	    throw parser.fail("trailing text");
	}
	return value;
    }

    private Object value()
    {
	skipSpace();
	if (pos >= text.length()) {
	    throw fail("unexpected end");
	}
	char c = text.charAt(pos);
	if (c == '"' || c == '\'') {
	    return string();
	}
	if ((c == 'u' || c == 'U') && pos + 1 < text.length()
	    && (text.charAt(pos + 1) == '"' || text.charAt(pos + 1) == '\'')) {
	    pos++;
	    return string();
	}
	if (c == '[') {
	    pos++;
	    return items(']', new ArrayList<Object>());
	}
	if (c == '(') {
	    pos++;
	    return items(')', new ArrayList<Object>()).toArray();
	}
	if (c == '{') {
	    pos++;
	    return dictionary();
	}
	if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
	    return number();
	}
	if (text.startsWith("None", pos)) {
	    pos += 4;
	    return null;
	}
	if (text.startsWith("True", pos)) {
	    pos += 4;
	    return Boolean.TRUE;
	}
	if (text.startsWith("False", pos)) {
	    pos += 5;
	    return Boolean.FALSE;
	}
	throw fail("unexpected character '" + c + "'");
    }

    private List<Object> items(char close, List<Object> list)
    {
	while (true) {
	    skipSpace();
	    if (peek() == close) {
		pos++;
		return list;
	    }
	    list.add(value());
	    skipSpace();
	    if (peek() == ',') {
		pos++;
	    } else if (peek() != close) {
		throw fail("expected ',' or '" + close + "'");
	    }
	}
    }

    private Map<Object, Object> dictionary()
    {
	Map<Object, Object> map = new LinkedHashMap<Object, Object>();
	while (true) {
	    skipSpace();
	    if (peek() == '}') {
		pos++;
		return map;
	    }
	    Object key = value();
	    skipSpace();
	    if (peek() != ':') {
		throw fail("expected ':'");
	    }
	    pos++;
	    map.put(key, value());
	    skipSpace();
	    if (peek() == ',') {
		pos++;
	    } else if (peek() != '}') {
		throw fail("expected ',' or '}'");
	    }
	}
    }

    private String string()
    {
	char quote = text.charAt(pos++);
	StringBuilder sb = new StringBuilder();
	while (true) {
	    if (pos >= text.length()) {
		throw fail("unterminated string");
	    }
	    char c = text.charAt(pos++);
	    if (c == quote) {
		return sb.toString();
	    }
	    if (c != '\\') {
		sb.append(c);
		continue;
	    }
	    char e = text.charAt(pos++);
	    switch (e) {
	    case 'n': sb.append('\n'); break;
	    case 't': sb.append('\t'); break;
	    case 'r': sb.append('\r'); break;
	    case 'x': sb.append((char) Integer.parseInt(text.substring(pos, pos + 2), 16)); pos += 2; break;
	    case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
	    default:
		if (e >= '0' && e <= '7') {
		    int end = pos - 1;
		    while (end < pos + 2 && end < text.length()
			   && text.charAt(end) >= '0' && text.charAt(end) <= '7') {
			end++;
		    }
		    sb.append((char) Integer.parseInt(text.substring(pos - 1, end), 8));
		    pos = end;
		} else {
		    sb.append(e);
		}
	    }
	}
    }

    private Object number()
    {
	int start = pos;
	while (pos < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos)) >= 0) {
	    pos++;
	}
	String n = text.substring(start, pos);
	if (n.indexOf('.') >= 0 || n.indexOf('e') >= 0 || n.indexOf('E') >= 0) {
	    return Double.valueOf(n);
	}
	long l = Long.parseLong(n.startsWith("+") ? n.substring(1) : n);
	if (l == (int) l) {
	    return Integer.valueOf((int) l);
	}
	return Long.valueOf(l);
    }

    private char peek()
    {
	return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipSpace()
    {
	while (pos < text.length()) {
	    char c = text.charAt(pos);
	    if (c == '#') {
		while (pos < text.length() && text.charAt(pos) != '\n') {
		    pos++;
		}
	    } else if (Character.isWhitespace(c)) {
		pos++;
	    } else {
		return;
	    }
	}
    }

    private IllegalArgumentException fail(String message)
    {
	return new IllegalArgumentException("Python literal: " + message + " at " + pos);
    }
}
