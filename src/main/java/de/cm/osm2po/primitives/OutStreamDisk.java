/*
 * Writes bytes to a file through a 64 KiB buffer and rethrows each IOException as
 * UncheckedIOException. Strings get the VarNum length prefix that InStreamDisk.readString expects.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Buffered binary file output; an existing file is overwritten.
 */
public class OutStreamDisk implements OutStream {

    private final OutputStream out;

    public OutStreamDisk(File file) {
        try {
            out = new BufferedOutputStream(new FileOutputStream(file), 1 << 16);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeByte(byte b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeString(String s) {
        // null writes a single prefix of 0. This cannot clash with the empty string, which writes
        // 1.
        if (null == s) {
            VarNum.writeUnsigned(0, this);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The prefix counts UTF-8 bytes, not chars: "é" is two bytes, so its prefix is 3.
        VarNum.writeUnsigned(bytes.length + 1, this);
        for (byte b : bytes) {
            writeByte(b);
        }
    }

    @Override
    public void close() {
        try {
            // Closing flushes the buffer; until then, written bytes may still sit in memory.
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
