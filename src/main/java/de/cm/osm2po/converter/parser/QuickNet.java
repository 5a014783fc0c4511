/*
 * A Var with no state: writing emits nothing and reading consumes nothing, returning the same
 * instance.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * Var type -34; it holds nothing yet.
 */
public class QuickNet implements Var<QuickNet> {

    @Override
    public void writeToStream(OutStream outStream) {
    }

    @Override
    public QuickNet readFromStream(InStream inStream) {
        return this;
    }
}
