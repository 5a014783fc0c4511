/*
 * Stores nothing, so both stream methods are no-ops, and readFromStream returns the instance it
 * was called on.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -20; it holds nothing yet.
 */
public class Edge implements Var<Edge> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public Edge readFromStream(InStream inStream) {
        return this;
    }
}
