/*
 * Holds no state, so its stream form is empty: writeToStream writes nothing and readFromStream
 * reads nothing and returns this.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -29; it holds nothing yet.
 */
public class MlgExtension implements Var<MlgExtension> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public MlgExtension readFromStream(InStream inStream) {
        return this;
    }
}
