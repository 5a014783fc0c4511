package de.cm.osm2po.converter.graph;

public class DefaultGraphBuildInterceptor implements GraphBuildInterceptor {
}
