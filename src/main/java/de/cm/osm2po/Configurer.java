package de.cm.osm2po;

import de.cm.osm2po.misc.Props;

/**
 * Config's configurer.class: may change any property once the config is read.
 */
public interface Configurer {

    /**
     * May change, add or drop any of the properties in props.
     */
    void configure(Props props);
}
