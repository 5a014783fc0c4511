/*
 * Reads bytes from a file through a 64 KiB buffer and rethrows each IOException as
 * UncheckedIOException. A string is read as a VarNum prefix that holds its byte length plus one,
 * so a prefix of 0 gives null. isEof looks at one byte without consuming it.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Buffered binary file input.
 */
public class InStreamDisk implements InStream {

    private final InputStream in;

    public InStreamDisk(File file) {
        try {
            in = new BufferedInputStream(new FileInputStream(file), 1 << 16);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public byte readByte() {
        try {
            // A negative read means the end of the file. It is raised as an error because a caller
            // asking for a byte needs one, so check isEof first.
            int b = in.read();
            if (b < 0) throw new IOException("Unexpected end of stream");
            return (byte) b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String readString() {
        // The prefix is length + 1, so 0 yields null, 1 the empty string, and 3 a two-byte string
        // such as "ab".
        int len = (int) VarNum.readUnsigned(this) - 1;
        if (len < 0) return null;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = readByte();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isEof() {
        try {
            // mark and reset on the buffered stream put the peeked byte back, so the next readByte
            // still sees it.
            in.mark(1);
            int b = in.read();
            in.reset();
            return b < 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
