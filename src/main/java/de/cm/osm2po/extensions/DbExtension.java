/*
 * Carries no data, so writing adds no bytes to the stream, and reading takes none from it and
 * returns the instance itself.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -33; it holds nothing yet.
 */
public class DbExtension implements Var<DbExtension> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public DbExtension readFromStream(InStream inStream) {
        return this;
    }
}
