/*
 * Holds no state: writeToStream emits nothing, and readFromStream consumes nothing and returns the
 * same instance.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -13; it holds nothing yet.
 */
public class OsmWay implements Var<OsmWay> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public OsmWay readFromStream(InStream inStream) {
        return this;
    }
}
