package de.cm.osm2po.routing;

/**
 * A router of Config's router.N.class settings.
 */
public interface SingleTargetRouter {
}
