package de.cm.osm2po.converter.graph;

/**
 * Config's graph.build.interceptor.class. Graph building is not part of this program yet, so it
 * has no members.
 */
public interface GraphBuildInterceptor {
}
