/*
 * Empty on the stream: writeToStream adds no bytes, and readFromStream consumes none and hands
 * back this object.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -11; it holds nothing yet.
 */
public class LatLon implements Var<LatLon> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public LatLon readFromStream(InStream inStream) {
        return this;
    }
}
