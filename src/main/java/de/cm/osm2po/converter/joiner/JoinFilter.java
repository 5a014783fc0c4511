package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Decides which ways the joiner writes.
 */
public interface JoinFilter {

    /** @param prefix of this filter's own settings, or null */
    void open(Config config, String prefix);

    void close();

    /**
     * Asked only for ways whose nodes were all found, at least two of them.
     */
    boolean validate(Way way);

    /** Tells where the way last validated went and whether it was written. */
    void tiledInto(int tileId, boolean written);
}
