package de.cm.osm2po.converter.parser;

import de.cm.osm2po.converter.tiler.Tiler;

import java.io.InputStream;

/**
 * Reads OSM data and hands each node, way and relation to the tiler.
 */
public interface OsmParser {

    /**
     * Must hand every element to the tiler's onNode, onWay or onRelation.
     */
    void parse(InputStream inputStream, Tiler tiler) throws Exception;
}
