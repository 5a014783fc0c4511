package de.cm.osm2po.converter.graph;

/**
 * Config's graph.build.interceptor.class.
 */
public interface GraphBuildInterceptor {
}
