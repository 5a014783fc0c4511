package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Way;

/**
 * Keeps a way that is not invalid or is a route member.
 */
public class DefaultJoinFilter implements JoinFilter {

    /**
     * This filter needs no settings, so open, close and tiledInto do nothing.
     */
    @Override
    public void open(Config config, String prefix) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean validate(Way way) {
        // Route members are kept even when invalid.
        return !way.isInvalid() || way.isRouteMember();
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
    }
}
