package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

/**
 * Computes a relation's class from its tags, in the pattern of {@link WayTagResolver}.
 */
public interface RelationTagResolver {

    void open(Config config);

    /**
     * Starts each relation; onTag follows for each tag, then getClazz.
     */
    void onTags(long entityId);

    void onTag(String key, String value);

    /** @return the relation's class; 0 if the relation is not kept */
    byte getClazz();

    void close();
}
