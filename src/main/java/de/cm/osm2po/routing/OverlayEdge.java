/*
 * Writes no bytes and reads none, returning itself, so in a typed stream it takes up only its flag
 * and type id.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -25; it holds nothing yet.
 */
public class OverlayEdge implements Var<OverlayEdge> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public OverlayEdge readFromStream(InStream inStream) {
        return this;
    }
}
