/*
 * Has an empty stream form, so both methods leave the stream as it was, and reading returns this.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -14; it holds nothing yet.
 */
public class OsmRelation implements Var<OsmRelation> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public OsmRelation readFromStream(InStream inStream) {
        return this;
    }
}
