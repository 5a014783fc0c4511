/*
 * Writes no bytes and reads none; readFromStream just returns the object it was called on.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -27; it holds nothing yet.
 */
public class OsmPolygon implements Var<OsmPolygon> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public OsmPolygon readFromStream(InStream inStream) {
        return this;
    }
}
