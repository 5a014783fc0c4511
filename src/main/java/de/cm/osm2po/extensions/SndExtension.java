/*
 * Has an empty stream form: nothing is written, nothing is read, and readFromStream returns the
 * same object it was called on.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -30; it holds nothing yet.
 */
public class SndExtension implements Var<SndExtension> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public SndExtension readFromStream(InStream inStream) {
        return this;
    }
}
