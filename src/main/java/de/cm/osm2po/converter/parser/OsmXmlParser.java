/*
 * Streams an OSM XML document with StAX and reports each node, way and relation to the Tiler when
 * its end tag is reached. The state of the element in progress (id, coordinates, tags, node refs,
 * members) lives in locals. These are reset at each node, way or relation start tag and filled by
 * the nested tag, nd and member elements. The same map and lists are passed to every callback and
 * reused, so a callee that keeps a reference sees them cleared at the next element.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.converter.tiler.Tiler;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads OSM XML with the JDK's StAX.
 */
public class OsmXmlParser implements OsmParser {

    @Override
    public void parse(InputStream inputStream, Tiler tiler) throws Exception {
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
        long id = 0;
        double lat = 0, lon = 0;
        Map<String, String> tags = new LinkedHashMap<>();
        List<Long> nodeIds = new ArrayList<>();
        List<String[]> members = new ArrayList<>();

        while (reader.hasNext()) {
            int event = reader.next();
            if (XMLStreamConstants.START_ELEMENT == event) {
                switch (reader.getLocalName()) {
                    case "node":
                        // A missing lat or lon attribute makes parseDouble throw a
                        // NullPointerException, which ends the whole parse.
                        lat = Double.parseDouble(reader.getAttributeValue(null, "lat"));
                        lon = Double.parseDouble(reader.getAttributeValue(null, "lon"));
                        // falls through: every element starts with its id and no tags
                    case "way":
                    case "relation":
                        id = Long.parseLong(reader.getAttributeValue(null, "id"));
                        // Clearing at the start tag keeps the tags, refs and members of one
                        // element out of the next.
                        tags.clear();
                        nodeIds.clear();
                        members.clear();
                        break;
                    case "tag":
                        // A repeated key keeps its last value, while the LinkedHashMap hands the
                        // keys to the resolvers in first-seen order.
                        tags.put(reader.getAttributeValue(null, "k"), reader.getAttributeValue(null, "v"));
                        break;
                    case "nd":
                        nodeIds.add(Long.parseLong(reader.getAttributeValue(null, "ref")));
                        break;
                    case "member":
                        members.add(new String[]{reader.getAttributeValue(null, "type"),
                                reader.getAttributeValue(null, "ref"), reader.getAttributeValue(null, "role")});
                        break;
                }
            } else if (XMLStreamConstants.END_ELEMENT == event) {
                switch (reader.getLocalName()) {
                    case "node":
                        // The coordinates are used only here; for ways and relations they still
                        // hold the previous node's values.
                        tiler.onNode(id, lat, lon, tags);
                        break;
                    case "way":
                        tiler.onWay(id, nodeIds, tags);
                        break;
                    case "relation":
                        tiler.onRelation(id, members, tags);
                        break;
                }
            }
        }
        reader.close();
    }
}
