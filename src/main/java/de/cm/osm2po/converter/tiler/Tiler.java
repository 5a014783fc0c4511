/*
 * Creates the parser and the three tag resolvers from the configuration, opens three work files,
 * and lets the parser call onNode, onWay and onRelation for each element of the source. Each
 * callback runs the matching resolver over the tags and writes one record built from the
 * resolver's getters. Ways keep only their node ids, which the Joiner later replaces with full
 * nodes. Relations write memberships for their node and way members only, and only when the
 * resolver gives a nonzero class. close releases just the resolvers and streams that were created,
 * so it also works after run stopped partway.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarNum;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the source file and writes its nodes, ways and relation memberships, with what the tag
 * resolvers compute for them, to work files for the Joiner.
 */
public class Tiler implements Processor {

    /** Nodes, each a Node. */
    public static final String NODES_FILENAME = "tn_all.2po";
    /** Ways, each a Way whose nodes hold only their ids. */
    public static final String WAYS_FILENAME = "tw_all.2po";
    /** Memberships, each a byte 'n' or 'w', the member's id as VarNum and a Membership. */
    public static final String MEMBERSHIPS_FILENAME = "tr_all.2po";

    /**
     * A role is stored as its position plus one: from 1, to 2, via 3, and any other role 0.
     */
    private static final List<String> ROLES = Arrays.asList("from", "to", "via");

    private Config config;
    private Log log;
    private NodeTagResolver nodeTagResolver;
    private WayTagResolver wayTagResolver;
    private RelationTagResolver relationTagResolver;
    private OutStream nodesOutStream, waysOutStream, membershipsOutStream;
    private long nNodes, nWays, nRelations, nMemberships;

    @Override
    public void init(Config config) {
        this.config = config;
        log = config.getLog();
    }

    @Override
    public void run() {
        URL sourceFile = config.getSourceFile();
        // Without a source, run returns before any resolver or work file is created.
        if (null == sourceFile) {
            log.error("No source file given");
            return;
        }
        File workDir = config.getWorkDir();
        try {
            // The source's URL string is passed in when the parser class is chosen.
            OsmParser parser = config.getOsmParserClass(sourceFile.toString()).getDeclaredConstructor().newInstance();
            nodeTagResolver = config.getNodeTagResolverClass().getDeclaredConstructor().newInstance();
            wayTagResolver = config.getWayTagResolverClass().getDeclaredConstructor().newInstance();
            relationTagResolver = config.getRelationTagResolverClass().getDeclaredConstructor().newInstance();
            // The resolvers are opened before parsing starts, because the callbacks use them for
            // the very first element.
            nodeTagResolver.open(config);
            wayTagResolver.open(config);
            relationTagResolver.open(config);
            nodesOutStream = new OutStreamDisk(new File(workDir, NODES_FILENAME));
            waysOutStream = new OutStreamDisk(new File(workDir, WAYS_FILENAME));
            membershipsOutStream = new OutStreamDisk(new File(workDir, MEMBERSHIPS_FILENAME));

            log.info("Reading " + sourceFile + " with " + parser.getClass().getSimpleName());
            InputStream inputStream = sourceFile.openStream();
            // Any exception from setup or parsing is rethrown as a RuntimeException, which ends
            // run before the summary line.
            parser.parse(inputStream, this);
            inputStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        log.info(Utils.DF(nNodes) + " nodes, " + Utils.DF(nWays) + " ways, " + Utils.DF(nRelations)
                + " relations with " + Utils.DF(nMemberships) + " memberships tiled - " + Utils.MB());
    }

    @Override
    public void close() {
        if (nodeTagResolver != null) nodeTagResolver.close();
        if (wayTagResolver != null) wayTagResolver.close();
        if (relationTagResolver != null) relationTagResolver.close();
        if (nodesOutStream != null) nodesOutStream.close();
        if (waysOutStream != null) waysOutStream.close();
        if (membershipsOutStream != null) membershipsOutStream.close();
    }

    public void onNode(long id, double lat, double lon, Map<String, String> tags) {
        NodeTagResolver r = nodeTagResolver;
        // onTags starts a new node, and the getters below read what the resolver collected from
        // this node's tags.
        r.onTags(id);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            r.onTag(tag.getKey(), tag.getValue());
        }
        // The coordinate is packed into one long by GeoUtils, the form TileManager.getTileId reads
        // later.
        new Node(id, GeoUtils.toCoord(lat, lon), r.getClazz(), r.getName(), r.isBarrier(), r.getCustom())
                .writeToStream(nodesOutStream);
        nNodes++;
    }

    public void onWay(long id, List<Long> nodeIds, Map<String, String> tags) {
        WayTagResolver r = wayTagResolver;
        r.onTags(id);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            r.onTag(tag.getKey(), tag.getValue());
        }
        // Unlike nodes and relations, ways get onTagsComplete after the last tag and before any
        // getter is read.
        r.onTagsComplete();
        Node[] nodes = new Node[nodeIds.size()];
        for (int i = 0; i < nodes.length; i++) {
            // These nodes carry only their id; the Joiner swaps in the full node read from the
            // nodes file.
            nodes[i] = new Node();
            nodes[i].setId(nodeIds.get(i));
        }
        // The resolver's isValid is stored inverted as the way's invalid flag, which
        // DefaultJoinFilter checks.
        new Way(id, nodes, r.getName(), r.getClazz(), r.getFlags(), r.getSpeedInKmh(), r.getOneWayType(),
                r.isRail(), r.isPolygon(), !r.isValid(), r.getCustom()).writeToStream(waysOutStream);
        nWays++;
    }

    /** @param members each {type, ref, role} */
    public void onRelation(long id, List<String[]> members, Map<String, String> tags) {
        RelationTagResolver r = relationTagResolver;
        r.onTags(id);
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            r.onTag(tag.getKey(), tag.getValue());
        }
        byte clazz = r.getClazz();
        // A class of 0 drops the relation: it is neither counted nor written.
        if (0 == clazz) return;
        nRelations++;
        for (String[] member : members) {
            // Members of any type other than node or way are skipped.
            boolean isNode = "node".equals(member[0]);
            if (isNode || "way".equals(member[0])) {
                membershipsOutStream.writeByte((byte) (isNode ? 'n' : 'w'));
                // A non-numeric ref throws NumberFormatException, which aborts the parse through
                // run's catch.
                VarNum.writeUnsigned(Long.parseLong(member[1]), membershipsOutStream);
                // Each record holds the relation id, the role number and the relation's class, so
                // a relation with three way members writes three records.
                new Membership(id, (byte) (ROLES.indexOf(member[2]) + 1), clazz).writeToStream(membershipsOutStream);
                nMemberships++;
            }
        }
    }
}
