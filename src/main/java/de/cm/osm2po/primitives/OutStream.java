package de.cm.osm2po.primitives;

/**
 * Binary output; errors are thrown unchecked.
 */
public interface OutStream {

    /**
     * Every other write in this package, VarNum and strings included, goes through this.
     */
    void writeByte(byte b);

    /** Writes the UTF-8 length + 1 (0 for null) as VarNum, then the bytes. */
    void writeString(String s);

    void close();
}
