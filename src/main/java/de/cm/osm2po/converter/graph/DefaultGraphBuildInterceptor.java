package de.cm.osm2po.converter.graph;

/**
 * The default of graph.build.interceptor.class; no members yet (see GraphBuildInterceptor).
 */
public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {
}
