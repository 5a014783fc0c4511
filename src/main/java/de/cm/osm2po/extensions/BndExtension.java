/*
 * Serializes as nothing: writeToStream emits no bytes, and readFromStream consumes none and
 * returns this same instance unchanged.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -31; it holds nothing yet.
 */
public class BndExtension implements Var<BndExtension> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public BndExtension readFromStream(InStream inStream) {
        return this;
    }
}
