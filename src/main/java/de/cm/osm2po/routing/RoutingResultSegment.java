/*
 * Writes no bytes and reads none, returning itself, so in a typed stream it takes up only its flag
 * byte and its type id.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -21; it holds nothing yet.
 */
public class RoutingResultSegment implements Var<RoutingResultSegment> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public RoutingResultSegment readFromStream(InStream inStream) {
        return this;
    }
}
