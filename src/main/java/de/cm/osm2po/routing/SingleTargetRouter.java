package de.cm.osm2po.routing;

/**
 * A router of Config's router.N.class settings. Routing is not part of this program yet, so it
 * has no members.
 */
public interface SingleTargetRouter {
}
