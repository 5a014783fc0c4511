package de.cm.osm2po.primitives;

/**
 * Binary input; errors are thrown unchecked.
 */
public interface InStream {

    byte readByte();

    /** Reads what {@link OutStream#writeString(String)} wrote, null included. */
    String readString();

    /**
     * Lets a reader loop over records until the stream ends, without reading past the end.
     */
    boolean isEof();

    void close();
}
