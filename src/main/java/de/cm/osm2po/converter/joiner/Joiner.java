/*
 * Loads the node memberships and way memberships from the Tiler's membership file into maps keyed
 * by member id, then loads every node into memory with its memberships attached. It then streams
 * the Tiler's ways, replaces each node id with the loaded node, derives the way's tile from its
 * nodes, and asks the configured JoinFilter whether to keep the way. Kept ways are appended to a
 * per-tile output file that is opened on first use. The per-tile counts go to a TileManager, which
 * writes them to its file at the end. close releases the filter and every output stream.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives the Tiler's ways their full nodes and memberships, asks the join filter for each and
 * writes the valid ones into the file of their tile, or into jw_shared.2po when their nodes lie in
 * more than one tile.
 */
public class Joiner implements Processor {

    public static final String SHARED_WAYS_FILENAME = "jw_shared.2po";

    private Config config;
    private Log log;
    private File workDir;
    private JoinFilter joinFilter;
    private final Map<Integer, OutStream> outStreams = new HashMap<>();

    @Override
    public void init(Config config) {
        this.config = config;
        log = config.getLog();
        workDir = config.getWorkDir();
    }

    @Override
    public void run() {
        Map<Long, List<Membership>> nodeMemberships = new HashMap<>();
        Map<Long, List<Membership>> wayMemberships = new HashMap<>();
        InStream inStream = new InStreamDisk(new File(workDir, Tiler.MEMBERSHIPS_FILENAME));
        while (!inStream.isEof()) {
            // The byte 'n' marks a node member and any other byte a way member. A member of
            // several relations collects one Membership per record.
            Map<Long, List<Membership>> map = 'n' == inStream.readByte() ? nodeMemberships : wayMemberships;
            long memberId = VarNum.readUnsigned(inStream);
            map.computeIfAbsent(memberId, k -> new ArrayList<>()).add(new Membership().readFromStream(inStream));
        }
        inStream.close();

        Map<Long, Node> nodes = new HashMap<>();
        inStream = new InStreamDisk(new File(workDir, Tiler.NODES_FILENAME));
        while (!inStream.isEof()) {
            Node node = new Node().readFromStream(inStream);
            // A node without memberships gets null, not an empty array.
            node.setMemberships(toArray(nodeMemberships.get(node.getId())));
            nodes.put(node.getId(), node);
        }
        inStream.close();
        log.info(Utils.DF(nodes.size()) + " nodes read - " + Utils.MB());

        JoinFilter filter;
        try {
            filter = config.getJoinFilterClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        filter.open(config, null);
        joinFilter = filter; // closed only once open succeeded
        TileManager tileManager = new TileManager(config);
        // Opening the shared stream up front means the shared file exists, with its leading type
        // byte, even when no way spans tiles.
        outStreamOf(TileManager.SHARED_TILE_ID); // always written

        long nWays = 0, nWritten = 0;
        // A single Way instance is reused to read every record.
        Way way = new Way();
        inStream = new InStreamDisk(new File(workDir, Tiler.WAYS_FILENAME));
        while (!inStream.isEof()) {
            way.readFromStream(inStream);
            nWays++;
            Node[] wayNodes = way.getNodes();
            // tileId takes the first node's tile and becomes SHARED_TILE_ID once a later node lies
            // in another tile. For example, nodes in tiles 400, 400, 401 give -1. It then stays
            // -1, because no tile id from getTileId is negative.
            int tileId = 0;
            for (int i = 0; wayNodes != null && i < wayNodes.length; i++) {
                Node node = nodes.get(wayNodes[i].getId());
                if (null == node) {
                    log.warn("Way #" + way.getId() + " dropped: Node #" + wayNodes[i].getId() + " missing");
                    // Setting wayNodes to null both ends the loop and marks the way as dropped.
                    wayNodes = null;
                } else {
                    wayNodes[i] = node;
                    int nodeTileId = TileManager.getTileId(node.getCoord());
                    tileId = 0 == i || nodeTileId == tileId ? nodeTileId : TileManager.SHARED_TILE_ID;
                }
            }
            // This also skips, without a warning, a way whose node array was null from the start.
            if (null == wayNodes) continue;
            if (wayNodes.length < 2) {
                log.warn("Way #" + way.getId() + " dropped: less than 2 nodes");
                continue;
            }
            way.setMemberships(toArray(wayMemberships.get(way.getId())));

            // The filter sees the way with its full nodes and memberships. tiledInto follows for
            // every way that reached the filter, whether it was kept or not.
            boolean written = joinFilter.validate(way);
            if (written) {
                way.writeToStream(outStreamOf(tileId));
                tileManager.addWay(tileId, wayNodes.length);
                nWritten++;
            }
            joinFilter.tiledInto(tileId, written);
        }
        inStream.close();
        tileManager.writeToFile();
        log.info(Utils.DF(nWritten) + " of " + Utils.DF(nWays) + " ways joined into "
                + tileManager.getNumberOfTiles() + " tiles, " + Utils.DF(tileManager.getNumberOfSharedWays())
                + " shared - " + Utils.MB());
    }

    @Override
    public void close() {
        if (joinFilter != null) joinFilter.close();
        for (OutStream outStream : outStreams.values()) {
            outStream.close();
        }
    }

    private OutStream outStreamOf(int tileId) {
        // Each file begins with one byte, the type id of Way, ahead of its way records.
        return outStreams.computeIfAbsent(tileId, id -> {
            String fileName = TileManager.SHARED_TILE_ID == id ? SHARED_WAYS_FILENAME : TileManager.TILED_WAYS_FILENAME(id);
            OutStream outStream = new OutStreamDisk(new File(workDir, fileName));
            outStream.writeByte(VarTypeDesk.typeIdOf(Way.class));
            return outStream;
        });
    }

    private static Membership[] toArray(List<Membership> memberships) {
        // Keeps null as null, so a member absent from the maps yields null rather than an empty
        // array.
        return null == memberships ? null : memberships.toArray(new Membership[0]);
    }
}
