// Stand-in for the Brivaren search server: writes its replies in the Python marshal form
// (version 0/1) that the XPA client reads with MarshalInputStream.
package standin.brivaren;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Builds one marshal reply body. Java values map as follows: null to None, Integer, Short and
 * Boolean to 'i' (flags and counts travel as ints), Long to 'I', Float and Double to 'f' (text
 * form), String to 'u', Object[] to a tuple, any Collection to a list and any Map to a dictionary.
 */
final class Marshal
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

    /** Appends one value. */
    Marshal write(Object value)
    {
	if (value == null) {
	    out.write('N');
	} else if (value instanceof Integer || value instanceof Short) {
	    out.write('i');
	    int32(((Number) value).intValue());
	} else if (value instanceof Boolean) {
	    out.write('i');
	    int32(((Boolean) value).booleanValue() ? 1 : 0);
	} else if (value instanceof Long) {
	    long l = ((Long) value).longValue();
	    out.write('I');
	    int32((int) l);
	    int32((int) (l >>> 32));
	} else if (value instanceof Float || value instanceof Double) {
	    byte[] text = Float.toString(((Number) value).floatValue())
		.getBytes(StandardCharsets.US_ASCII);
	    out.write('f');
	    out.write(text.length);
	    out.write(text, 0, text.length);
	} else if (value instanceof String) {
	    bytes('u', ((String) value).getBytes(StandardCharsets.UTF_8));
	} else if (value instanceof Object[]) {
	    Object[] items = (Object[]) value;
	    out.write('(');
	    int32(items.length);
	    for (Object item : items) {
		write(item);
	    }
	} else if (value instanceof Collection) {
	    Collection<?> items = (Collection<?>) value;
	    out.write('[');
	    int32(items.size());
	    for (Object item : items) {
		write(item);
	    }
	} else if (value instanceof Map) {
	    out.write('{');
	    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
		write(entry.getKey());
		write(entry.getValue());
	    }
	    out.write('0');
	} else {
	    throw new IllegalArgumentException("cannot marshal " + value.getClass().getName());
	}
	return this;
    }

    /** Appends the '0' that ends a "read until null" stream. */
    Marshal end()
    {
	out.write('0');
	return this;
    }

    /** Appends an 'E' record, which the client raises as a ServerException with this message. */
    Marshal error(String message)
    {
	bytes('E', message.getBytes(StandardCharsets.UTF_8));
	return this;
    }

    byte[] toByteArray()
    {
	return out.toByteArray();
    }

    private void bytes(int type, byte[] data)
    {
	out.write(type);
	int32(data.length);
	out.write(data, 0, data.length);
    }

    private void int32(int v)
    {
	out.write(v);
	out.write(v >>> 8);
	out.write(v >>> 16);
	out.write(v >>> 24);
    }
}
