package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

/**
 * A step of the conversion.
 */
public interface Processor {

    void init(Config config);

    void run();

    /**
     * Main calls close after run, also when run throws.
     */
    void close();
}
