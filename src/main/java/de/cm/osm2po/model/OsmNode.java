/*
 * Has no data to store, so nothing is written or read, and readFromStream returns this instance.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -12; it holds nothing yet.
 */
public class OsmNode implements Var<OsmNode> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public OsmNode readFromStream(InStream inStream) {
        return this;
    }
}
