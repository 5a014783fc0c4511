/*
 * Writes zero bytes and reads zero bytes, so the stream position is left untouched; readFromStream
 * simply returns the receiving instance.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -32; it holds nothing yet.
 */
public class PoiExtension implements Var<PoiExtension> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public PoiExtension readFromStream(InStream inStream) {
        return this;
    }
}
