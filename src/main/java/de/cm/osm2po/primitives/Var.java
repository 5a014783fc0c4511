package de.cm.osm2po.primitives;

/**
 * A value that writes itself to and reads itself from a binary stream.
 * readFromStream sets every field, so one object can be reused for a whole file.
 */
public interface Var<T> {

    void writeToStream(OutStream outStream);

    /**
     * Returns the object it read into, so calls chain, as in new X().readFromStream(in).
     */
    T readFromStream(InStream inStream);
}
