package de.cm.osm2po.routing;

/**
 * The router at index 0 unless router.0.class replaces it; no members yet (see SingleTargetRouter).
 */
public class DefaultRouter implements SingleTargetRouter {
}
