/*
 * Has no fields, so writeToStream writes nothing and readFromStream reads nothing and returns the
 * same instance.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -19; it holds nothing yet.
 */
public class LatLons implements Var<LatLons> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public LatLons readFromStream(InStream inStream) {
        return this;
    }
}
