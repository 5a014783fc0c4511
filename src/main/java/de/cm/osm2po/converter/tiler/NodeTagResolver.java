package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Computes a node's attributes from its tags, in the pattern of {@link WayTagResolver}.
 */
public interface NodeTagResolver {

    void open(Config config);

    /**
     * Starts each node; onTag follows for each tag, then the getters are read.
     */
    void onTags(long entityId);

    void onTag(String key, String value);

    String getName();

    byte getClazz();

    boolean isBarrier();

    Var<?> getCustom();

    void close();
}
