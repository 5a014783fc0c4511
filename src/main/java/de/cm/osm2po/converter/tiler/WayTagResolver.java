package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.Var;

/**
 * Computes a way's attributes from its tags: open, then for each way onTags, onTag for each tag,
 * onTagsComplete and the getters; close at the end.
 */
public interface WayTagResolver {

    void open(Config config);

    /**
     * Starts the next way; the getters describe it only after onTagsComplete has been called.
     */
    void onTags(long entityId);

    void onTag(String key, String value);

    void onObj(String key, Object value);

    void onTagsComplete();

    String getName();

    Var<?> getCustom();

    int getFlags();

    byte getClazz();

    int getOneWayType();

    boolean isValid();

    int getSpeedInKmh();

    boolean isRail();

    boolean isPolygon();

    boolean isRoundabout();

    /**
     * Called once, after the last way.
     */
    void close();
}
