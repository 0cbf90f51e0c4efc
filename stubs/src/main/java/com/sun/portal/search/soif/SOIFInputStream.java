/*
 * Stands in for com.sun.portal.search.soif.SOIFInputStream of the portal search SDK, which cannot
 * be had here: reads SOIF objects one after another from a stream. Written from the calls the
 * resource service's portal search retrievers make.
 */
package com.sun.portal.search.soif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads SOIF objects: <code>@TYPE { URL</code>, then attribute lines
 * <code>name{length}:\tvalue</code> whose value is length bytes of UTF-8, then <code>}</code>.
 */
public class SOIFInputStream {

    private final PushbackInputStream in;

    public SOIFInputStream(InputStream in) {
        this.in = new PushbackInputStream(in);
    }

    /**
     * @return the next object, or null at the end of the stream
     * @throws IOException if the stream fails or holds no SOIF
     */
    public SOIF readSOIF() throws IOException {
        int next = skipSpace();
        if (next == -1) {
            return null;
        }
        if (next != '@') {
            throw new IOException("SOIF object expected");
        }
        String type = readUntil('{').trim();
        String url = readUntil('\n').trim();
        SOIF soif = new SOIF(url);
        while ((next = skipSpace()) != '}') {
            if (next == -1) {
                throw new IOException("SOIF object " + type + " not closed");
            }
            in.unread(next);
            String name = readUntil('{').trim();
            int length = Integer.parseInt(readUntil('}').trim());
            if (in.read() != ':' || in.read() != '\t') {
                throw new IOException("SOIF attribute " + name + " malformed");
            }
            byte[] value = in.readNBytes(length);
            if (value.length != length) {
                throw new IOException("SOIF attribute " + name + " cut short");
            }
            soif.insert(name, new String(value, StandardCharsets.UTF_8));
        }
        return soif;
    }

    private int skipSpace() throws IOException {
        int next;
        while ((next = in.read()) != -1 && Character.isWhitespace(next)) {
        }
        return next;
    }

    private String readUntil(char end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int next;
        while ((next = in.read()) != end) {
            if (next == -1) {
                throw new IOException("SOIF stream ends early");
            }
            bytes.write(next);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
