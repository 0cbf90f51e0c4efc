/*
 * Decodes values written in a type-tagged marshal format. Each value starts with one type byte.
 * The public read methods dispatch on that byte to private load methods, which read little-endian
 * integers, length-prefixed UTF-8 text and containers whose elements recurse through readObject.
 * One reusable byte buffer holds the raw bytes of each value, and readMore completes short reads
 * or ends with EOFException. Lengths and counts are checked against MAX_LENGTH. An 'E' byte turns
 * the server's message into a thrown ServerException, while unsupported or unknown types log a
 * dump of the following bytes and throw a ProtocolException.
 */
package com.brivaren.xpa.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ProtocolException;
import java.rmi.ServerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * MarshalInputStream loads data from an Brivaren server encoded in
 * Python's marshal format.
 */
final class MarshalInputStream {
    /**
     * Shared by all instances: the static block reports MAX_LENGTH here at debug level, and
     * logProtocolFailure writes its byte dumps at warn level.
     */
    private static Log log = LogFactory.getLog(MarshalInputStream.class);

    /*
     * byte[] to reuse for loading.
     */
    private byte[] bytes;

    /**
     * Every load method reads from this stream and decodes through the shared bytes buffer, so
     * calls on one instance must not overlap.
     */
    private InputStream inputStream;

    /*
     * MAX_LENGTH limits the size of tuples, lists, and strings read from
     * the data stream to at least 15728640 (15 MB).
     */
    private static int MAX_LENGTH;

    static {
        String max_length_property;
        // The key is the fully qualified class name plus ".MAX_LENGTH", read as a system property.
        max_length_property = MarshalInputStream.class.getName()
                + ".MAX_LENGTH";

        // 15728640 is 15 * 1024 * 1024.
        int default_max_length = 15728640;

        // Integer.getInteger gives null when the property is unset or is not a valid integer, and
        // the default then applies.
        Integer maxLengthInteger = Integer.getInteger(max_length_property);
        if (maxLengthInteger == null
                || maxLengthInteger.intValue() < default_max_length) {
            /*
             * The property can only raise the limit, never lower it.
             */
            MAX_LENGTH = default_max_length;
        } else {
            // For example, a property of 20000000 sets the limit to 20000000, while 1000 leaves it
            // at 15728640.
            MAX_LENGTH = maxLengthInteger.intValue();
        }

        // Debug output appears only when the property was given, and it shows the effective limit
        // even when a smaller value was ignored.
        if (maxLengthInteger != null) {
            if (log.isDebugEnabled()) {
                log.debug(max_length_property + " set to " + MAX_LENGTH);
            }
        }
    }

    public MarshalInputStream(InputStream ins) {
        this.inputStream = ins;
        // Starts at 256 bytes and only ever grows, so loadFloat can read any length up to 255 from
        // a single byte without checking the size.
        bytes = new byte[0x100];
    }

    /**
     * Type bytes '0', 'N' and '.' carry no payload and all decode to null, so after readObject a
     * caller cannot tell them apart.
     */
    private Object loadNull() {
        return null;
    }

    private Object loadNone() {
        return null;
    }

    private Object loadEllipsis() {
        return null;
    }

    /*
     * The number of bytes actually read is firstRead.
     * Call again and again until we have read the required number of bytes.
     */
    private void readMore(int requested, int firstRead) throws IOException {
        // Example: requested 4 and firstRead 1 leave toRead 3 and total 1, so the next read fills
        // bytes from offset 1. If it returns 3, toRead reaches 0 and the method returns.
        int bytesRead = firstRead;
        int toRead = requested;
        int total = 0;
        for (;;) {
            // A count of 0 or -1 from the stream is treated as end of data, so a value cut short
            // always ends in EOFException rather than a partial result.
            if (bytesRead <= 0) {
                throw new EOFException();
            }
            toRead -= bytesRead;
            if (toRead <= 0) {
                return;
            }
            total += bytesRead;
            // Always fills the bytes field, so a caller that grew its buffer must have stored the
            // new array in bytes before calling.
            bytesRead = inputStream.read(bytes, total, toRead);
        }
    }

    private int loadInt() throws IOException {
        byte[] b = bytes;

        // Reads into offset 0 of the shared buffer; the result is assembled only after readMore,
        // so bytes that arrive in several pieces all count.
        int tot = inputStream.read(b, 0, 4);
        /*
         * The most common case is that the number of bytes read
         * equals the number of bytes required.
         * Otherwise we keep reading the rest from the stream.
         */
        if (tot != 4) {
            readMore(4, tot);
        }
        // Little-endian: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513, and a high bit in b[3] makes
        // the int negative.
        return  ((int)(b[3]) & 0xFF) << 24
                | ((int)(b[2]) & 0xFF) << 16
                | ((int)(b[1]) & 0xFF) << 8
                | ((int)(b[0]) & 0xFF);
    }


    private long loadInt64() throws IOException {
        byte[] b = bytes;

        int tot = inputStream.read(b, 0, 8);
        if (tot != 8) {
            readMore(8, tot);
        }
        // Same little-endian order over eight bytes, b[0] least significant; each byte is masked
        // before shifting so sign extension cannot spill into higher bits.
        return      ((long)(b[7]) & 0xFF) << 56
                |   ((long)(b[6]) & 0xFF) << 48
                |   ((long)(b[5]) & 0xFF) << 40
                |   ((long)(b[4]) & 0xFF) << 32
                |   ((long)(b[3]) & 0xFF) << 24
                |   ((long)(b[2]) & 0xFF) << 16
                |   ((long)(b[1]) & 0xFF) << 8
                |   ((long)(b[0]) & 0xFF);
    }


    private short loadShort() throws IOException {
        byte[] b = bytes;

        int tot = inputStream.read(b, 0, 2);
        if (tot != 2) {
            readMore(2, tot);
        }
        // Two little-endian bytes: 0xFF 0x7F give 0x7FFF = 32767.
        return (short) (((short)((b[1]) & 0xFF)) << 8
                | ((short)(b[0]) & 0xFF));
    }


    private Object loadLong() throws IOException {
        // The sign of count is the sign of the number, and its magnitude is the number of 15-bit
        // digits that follow.
        int count = loadInt();
        int size = count;
        if (size < 0) {
            size = -size;
        }
        // The size < 0 test catches Integer.MIN_VALUE, whose negation overflows and stays
        // negative.
        if (size < 0 || size > MAX_LENGTH) {
            throw new MarshalProtocolException(this,
                    "Long too large: " + count);
        }
        // Digits arrive least significant first.
        short[] d = new short[size];
        for (int i = 0; i < size; i++) {
            d[i] = loadShort();
        }
        BigInteger n  = new BigInteger("0");
        // Horner's rule from the most significant digit. For count -2 with digits [1, 2]: n = 2,
        // then 2 * 32768 + 1 = 65537, negated to -65537.
        for (int i = size; i > 0; --i) {
            n = n.multiply(BASE);
            n = n.add(new BigInteger(d[i-1] + ""));
        }
        if (count < 0) {
            n = n.negate();
        }
        return n;
    }


    private double loadFloat() throws IOException {
        // A single length byte, 0 to 255, is followed by the number as text.
        int len = inputStream.read();
        if (len < 0) {
            throw new EOFException();
        }
        int tot = inputStream.read(bytes, 0, len);
        if (tot != len) {
            readMore(len, tot);
        }
        try {
            // The text is decoded as UTF-8 and parsed, so for example the three bytes "3.5" give
            // 3.5.
            return Double.parseDouble(new String(bytes, 0, len, "UTF8"));
        } catch (NumberFormatException nfe) {
            throw new MarshalProtocolException(this,
                    "Expected number: " + nfe.toString());
        }
    }

    /**
     * Complex numbers are not supported; the rest of the stream is dumped to the log before
     * failing.
     */
    private Object loadComplex() throws IOException {
        logProtocolFailure('x');
        throw new MarshalProtocolException(this, "cannot load complex");
    }

    private String loadString() throws IOException {
        byte[] b = bytes;
        // A negative length or one above MAX_LENGTH is rejected before any buffer is allocated.
        int len = loadInt();
        if (0 <= len && len <= MAX_LENGTH) {
            if (len > b.length) {
                // Rounds up to a multiple of 256: len 300 gives (300 + 255) & ~255 = 512.
                b = new byte[(len + 0xFF) & ~0xFF];
                // Stored back into the field because readMore fills bytes, not the local b.
                bytes = b;
            }
        } else {
            throw new MarshalProtocolException(this, "String too large: " + len);
        }

        int tot = inputStream.read(b, 0, len);
        if (tot != len) {
            readMore(len, tot);
        }
        // The String constructor copies the decoded text, so later reuse of the buffer cannot
        // change the returned value.
        return new String(b, 0, len, "UTF8");
    }

    private String loadUnicode() throws IOException {
        byte[] b = bytes;
        int len = loadInt();
        if (0 <= len && len <= MAX_LENGTH) {
            if (len > b.length) {
                b = new byte[(len + 0xFF) & ~0xFF];
                bytes = b;
            }
        } else {
            throw new MarshalProtocolException(this,
                    "Unicode too large: " + len);
        }
        int tot = inputStream.read(b, 0, len);
        if (tot != len) {
            readMore(len, tot);
        }
        // Decoded as UTF-8 exactly as in loadString; the two type bytes differ only in their error
        // message.
        return new String(b, 0, len, "UTF8");
    }

    private void loadException() throws IOException {
        byte[] b = bytes;
        int len = loadInt();
        if (0 <= len && len <= MAX_LENGTH) {
            if (len > b.length) {
                b = new byte[(len + 0xFF) & ~0xFF];
                bytes = b;
            }
        } else {
            throw new MarshalProtocolException(this,
                    "Exception too large: " + len);
        }
        int tot = inputStream.read(b, 0, len);
        if (tot != len) {
            readMore(len, tot);
        }
        String msg = new String(b, 0, len, "UTF8");
        // Never returns normally: the server's UTF-8 message reaches the caller as a
        // ServerException.
        throw new ServerException(msg);
    }

    private PythonTuple loadTuple() throws IOException {
        // The count is checked before the tuple is sized, so an out-of-range count fails without
        // allocating.
        int count = loadInt();
        if (0 <= count && count <= MAX_LENGTH) {
        } else {
            throw new MarshalProtocolException(this,
                    "Tuple too large: " + count);
        }
        PythonTuple list = new PythonTuple(count);
        for (int i = 0; i < count; i++) {
            // Each element goes through readObject, so nested containers recurse and an 'E' inside
            // a tuple still throws ServerException.
            list.add(readObject());
        }
        return list;
    }

    private PythonList loadList() throws IOException {
        int count = loadInt();
        if (0 <= count && count <= MAX_LENGTH) {
        } else {
            throw new MarshalProtocolException(this,
                    "List too large: " + count);
        }
        PythonList list = new PythonList(count);

        for (int i = 0; i < count; i++) {
            // Same recursive element reading as loadTuple.
            list.add(readObject());
        }
        return list;
    }

    /**
     * Key/value pairs follow until a '0' type byte. End of stream before it raises EOFException, as
     * in readObject.
     */
    private PythonDictionary loadDictionary() throws IOException {
        // The key switch mirrors readObject, except that '0' ends the dictionary instead of
        // producing a null key.
        PythonDictionary result = new PythonDictionary();
        int t;
        for (;;) {
            Object key;
            Object value;
            t = inputStream.read();
            switch (t) {
            case -1:
                throw new EOFException();
            case '0':
                return result;
            case 'x':
                key = loadComplex();
                break;
            case 'N':
                key = loadNone();
                break;
            case 'T':
                key = Boolean.TRUE;
                break;
            case 'F':
                key = Boolean.FALSE;
                break;
            case '(':
                key = loadTuple();
                break;
            case 'S':
                key = loadStopIter();
                break;
            case 's':
                key = loadString();
                break;
            case 'u':
                key = loadUnicode();
                break;
            case 'R':
                key = loadStringRef();
                break;
            case 'l':
                key = loadLong();
                break;
            case 'i':
                key = new Integer(loadInt());
                break;
            case 'I':
                key = new Long(loadInt64());
                break;
            case '[':
                key = loadList();
                break;
            case '.':
                key = loadEllipsis();
                break;
            case '{':
                // A nested dictionary recurses and consumes its own '0' terminator before this
                // loop goes on.
                key = loadDictionary();
                break;
            case 't':
                key = loadInterned();
                break;
            case '?':
                key = loadUnknown();
                break;
            case 'c':
                key = loadCode();
                break;
            case 'f':
                key = new Float(loadFloat());
                break;
            case 'E':
                loadException();
                /* never */
            default:
                logProtocolFailure(t);
                throw new MarshalProtocolException(this,
                        "unknown marshal type: " + t);
            }
            // Values are read through readObject, so a '0' in value position is a null value and
            // does not end the dictionary.
            value = readObject();
            result.put(key, value);
        }
    }

    private void logProtocolFailure(int head) {
        // When warn logging is off, nothing further is read from the stream.
        if (!log.isWarnEnabled()) {
            return;
        }

        StringBuffer buf = new StringBuffer(256);

        int t;
        try {
            /*
             * Read and display at most a whole bunch more bytes
             * in the hope that this dump will capture something useful.
             */
            byte[] b = new byte[1024];
            // The type byte already consumed is put first, so the dump starts at the point of
            // failure.
            b[0] = (byte)head;
            // A single read of up to 1023 more bytes; it may return fewer, and only what arrived
            // is shown.
            t = inputStream.read(b, 1, b.length - 1);
            if (t == -1) {
                // At end of stream only the type byte itself is shown.
                t = 0;
            }

            for (int i = 0; i < t + 1; i++) {
                if (b[i] >= 32 && b[i] <= 126) {
                    buf.append((char) b[i]);
                } else {
                    buf.append("\\u00");
                    buf.append(Integer.toString((b[i] & 0xFF) / 16, 16));
                    buf.append(Integer.toString((b[i] & 0xFF) % 16, 16));
                }
            }
        } catch (IOException e) {
            // ignore.
        }

        // Logs whatever was gathered, even when the read failed part way.
        log.warn("Protocol failure: received input: " + buf);
    }

    private byte[] loadCode() throws IOException {
        // Code objects, unknown values, StopIter, interned strings and string references are all
        // unsupported, and each is handled the same way: dump the input, then throw.
        logProtocolFailure('c');
        throw new MarshalProtocolException(this, "cannot load code");
    }

    private byte[] loadUnknown() throws IOException {
        logProtocolFailure('?');
        throw new MarshalProtocolException(this, "cannot load unknown");
    }

    private byte[] loadStopIter() throws IOException {
        logProtocolFailure('S');
        throw new MarshalProtocolException(this, "cannot load StopIter");
    }

    private byte[] loadInterned() throws IOException {
        logProtocolFailure('t');
        throw new MarshalProtocolException(this, "cannot load Interned");
    }

    private byte[] loadStringRef() throws IOException {
        logProtocolFailure('R');
        throw new MarshalProtocolException(this, "cannot load StringRef");
    }

    /**
     * Accepts only a 4-byte 'i' int; an 'I' int64 or an 'l' long is a protocol failure here.
     */
    public int readInt() throws IOException {
        int t = inputStream.read();
        switch (t) {
        case 'i':
            return loadInt();
        case -1:
            throw new EOFException();
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "expected int but got " + typeName(t));
        }
    }

    /**
     * Returns the parsed double directly, unlike readObject, which wraps it in a Float.
     */
    public double readDouble() throws IOException {
        int t = inputStream.read();
        switch (t) {
        case 'f':
            return loadFloat();
        case -1:
            throw new EOFException();
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "expected float but got " + typeName(t));
        }
    }

    public String readString() throws IOException {
        /*
         * Both plain strings and unicode strings are accepted.
         */
        int t = inputStream.read();
        // A 'N' None reads as a null String.
        switch (t) {
        case 'N':
            return null;
        case 's':
            return loadString();
        case 'u':
            return loadUnicode();
        case -1:
            throw new EOFException();
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "expected string but got " + typeName(t));
        }
    }

    /**
     * Reads one complete value of any supported type. The result is Boolean, String, PythonTuple,
     * PythonList, PythonDictionary, Integer, Long, BigInteger, Float or null.
     */
    public Object readObject() throws IOException {
        int t = inputStream.read();
        switch (t) {
        case -1:
            throw new EOFException();
        case '0':
            return loadNull();
        case 'N':
            return loadNone();
        case 'T':
            return Boolean.TRUE;
        case 'F':
            return Boolean.FALSE;
        case 's':
            return loadString();
        case 'u':
            return loadUnicode();
        case 'x':
            return loadComplex();
        case '(':
            return loadTuple();
        case '[':
            return loadList();
        case '{':
            return loadDictionary();
        case 'i':
            return new Integer(loadInt());
        case 'I':
            return new Long(loadInt64());
        case 'l':
            return loadLong();
        case '.':
            return loadEllipsis();
        case 'S':
            return loadStopIter();
        case 't':
            return loadInterned();
        case '?':
            return loadUnknown();
        case 'c':
            return loadCode();
        case 'f':
            // The parsed double is narrowed to single precision by the Float wrapper.
            return new Float(loadFloat());
        case 'R':
            return loadStringRef();
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "unknown marshal type: " + t);
        }
    }

    /**
     * Both '0' and 'N' read as a null tuple.
     */
    public PythonTuple readTuple() throws IOException {
        int t = inputStream.read();
        switch (t) {
        case -1:
            throw new EOFException();
        case '(':
            return loadTuple();
        case '0':
            return null;
        case 'N':
            return null;
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "expected tuple but got: " + typeName(t));
        }
    }

    /**
     * Both '0' and 'N' read as a null list.
     */
    public PythonList readList() throws IOException {
        int t = inputStream.read();
        switch (t) {
        case -1:
            throw new EOFException();
        case 'N':
            return null;
        case '0':
            return null;
        case '[':
            return loadList();
        case 'E':
            loadException();
            /* never */
        default:
            logProtocolFailure(t);
            throw new MarshalProtocolException(this,
                    "expected list but got: " + typeName(t));
        }
    }

    public void close() throws IOException {
        // Closes the stream passed to the constructor.
        inputStream.close();
    }

    /**
     * Turns a type byte into a readable name for error messages.
     */
    private static String typeName(int t) {
        switch (t) {
        case 'N':
            return "None";
        case 'T':
            return "TRUE";
        case 'F':
            return "FALSE";
        case 's':
            return "string";
        case 'u':
            return "unicode";
        case 'x':
            return "complex";
        case '(':
            return "tuple";
        case '[':
            return "list";
        case '{':
            return "dict";
        case 'i':
            return "int";
        case 'I':
            return "int64";
        case 'l':
            return "long";
        case '.':
            return "ellipses";
        case 'S':
            return "StopIter";
        case 't':
            return "interned";
        case '?':
            return "unknown";
        case 'c':
            return "code";
        case 'f':
            return "float";
        case 'R':
            return "StringRef";
        case 'E':
            return "exception";
        case '0':
            return "null";
        default:
            // Codes without a name appear as their decimal value, so 'Z' shows as "90".
            return Integer.toString(t);
        }
    }

    /**
     * Bit width of one long digit; BASE below equals 1 << 15.
     */
    static final int SHIFT = 15;

    /*
     * Digit base of marshalled longs, 1 << SHIFT.
     */
    static final BigInteger BASE = new BigInteger("32768");

    /**
     * A ProtocolException, and therefore an IOException, so decoding errors travel through the
     * same throws clauses as stream errors.
     */
    private static class MarshalProtocolException extends ProtocolException {
        private final MarshalInputStream owner;

        MarshalProtocolException(MarshalInputStream owner, String m) {
            // Every message gets the same prefix, which makes marshal failures easy to spot in
            // logs.
            super("XPA:MarshalInputStream: " + m);
            this.owner = owner;
        }

        MarshalProtocolException(MarshalInputStream owner) {
            this(owner, "");
        }
    }

}
