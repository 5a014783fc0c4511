/*
 * Turns joined ways into routable segments, handling each ways file in two passes. assignVertexIds
 * reads the file and caches every way node in a hash map keyed by OSM node id, deciding which
 * nodes become numbered vertices. segmentizeAndWrite then rereads the same file and cuts each way
 * at those vertices. The shared ways file is cached first and its map is kept for the whole run,
 * while each tile's map is built, used, written and cleared in turn; shared segments and vertices
 * are written last. init must run before run, and close after it; optionally both outputs are
 * renumbered by quad-tile order.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.Joiner;
import de.cm.osm2po.converter.segmenter.VertexHashMap;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntArray;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.LongIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

/**
 * Cache the OSM-WayNodes in a HashMap and then Segmentize the Ways.
 * <br/><bold>OSM-Input:</bold> {@code jw_shared.2po}, {@code jw_#.2po} files
 * <br/><bold>Segmenter-Output:</bold> {@code sw_all.2po} and {@code sv_all.2po} file
 */
public class Segmenter implements Processor {

    /**
     * Applied to a node id by decoupleNodeId so a rail level crossing gets its own map key in
     * strict mode; XOR is its own inverse, so writeVerticesToStream recovers the original id by
     * applying it again.
     */
    private static long DECOUPLE_XOR = -4611686018427387904L;

    /**
     * Chosen in init from the decoupleMode property; any value other than simple or strict selects
     * off.
     */
    private static int DECOUPLE_MODE_OFF = 0;
    private static int DECOUPLE_MODE_SIMPLE = 1;
    private static int DECOUPLE_MODE_STRICT = 2;

    /**
     * Via-restriction count on one vertex at or above which assignVertexIds logs a warning.
     */
    private static final int VIAS_CRITICAL_LEN = 16;

    /** Filename of the resulting SegmentedWays */
    public static final String SEGMENTS_FILENAME = "sw_all.2po";
    /** Filename of the resulting Vertices */
    public static final String VERTICES_FILENAME = "sv_all.2po";

    private Log log;
    private File workDir;
    private TileManager tileManager;
    private boolean useQuadTileOrder, keepWayMemberships;
    private int decoupleMode;

    /**
     * Both map an OSM node id to its cached vertex; sharedVertexMap lives from the first
     * assignVertexIds call until close, while tiledVertexMap is rebuilt for each tile and cleared
     * after it is written.
     */
    private VertexHashMap sharedVertexMap, tiledVertexMap;
    /**
     * Scratch buffer reused for every way; segmentize doubles it when it runs low and returns a
     * trimmed copy.
     */
    private WaySegment[] segmentsBuffer = new WaySegment[1000];
    /**
     * Counters are never reset between tiles and the shared pass, so vertex and segment ids are
     * unique across both output files; pre-increment makes the first id 1.
     */
    private int nextVertexId, nextSegmentId;

    @Override
    public void init(Config config) {
        log = config.getLog();
        workDir = config.getWorkDir();
        tileManager = new TileManager(config).readFromFile();
        // Boolean.valueOf yields true only for the text true, ignoring case; any other value
        // leaves the option off.
        useQuadTileOrder = Boolean.valueOf(config.getProperty("useQuadTileOrder", "false"));
        keepWayMemberships = Boolean.valueOf(config.getProperty("keepWayMemberships", "false"));
        // The value is lower-cased, so Strict or SIMPLE also match.
        switch (config.getProperty("decoupleMode", "simple").toLowerCase()) {
            case "simple":
                decoupleMode = DECOUPLE_MODE_SIMPLE;
                break;
            case "strict":
                decoupleMode = DECOUPLE_MODE_STRICT;
                break;
            default:
                decoupleMode = DECOUPLE_MODE_OFF;
        }
    }

    @Override
    public void close() {
        // Requires run to have filled sharedVertexMap first, otherwise it is still null here.
        sharedVertexMap.clear();
        sharedVertexMap = null; tiledVertexMap = null; segmentsBuffer = null;
    }

    // ------------------------------------------------------------------------

    @Override
    public void run() {

        File segmentsOutFile = new File(workDir, SEGMENTS_FILENAME);
        OutStream segmentsOutStream = new OutStreamDisk(segmentsOutFile);
        // Each output starts with a one-byte type id; orderByQuadTile copies that byte unchanged
        // when it rewrites the files.
        segmentsOutStream.writeByte(VarTypeDesk.typeIdOf(SegmentedWay.class));

        File verticesOutFile = new File(workDir, VERTICES_FILENAME);
        OutStream verticesOutStream = new OutStreamDisk(verticesOutFile);
        verticesOutStream.writeByte(VarTypeDesk.typeIdOf(Vertex.class));

        // The shared map must exist before any tile is cached, because tiled caching looks a node
        // up in the shared map first and only falls back to the tile map for nodes not found
        // there.
        assignVertexIds(null); // shared at first

        for (int i = 0; i < tileManager.getNumberOfTiles(); i++) {
            // going through tiles....
            Tile tile = tileManager.getTile(i);
            assignVertexIds(tile); // ...to match vertices
            // Must follow the caching of the same tile, since segmentize resolves every node of
            // the tile's ways through tiledVertexMap and then sharedVertexMap.
            long nSegments = segmentizeAndWrite(tile, segmentsOutStream);
            tile.setNumberOfSegments(nSegments);
            writeVerticesToStream(tiledVertexMap, verticesOutStream);
            // Shared vertices are not written here, because later tiles can still reference them
            // and update their restrictions.
            tiledVertexMap.clear(); // free heap and prepare for next tile
        }

        // By now tiledVertexMap has been cleared, so vertex lookups for shared ways fall through
        // to the shared map.
        long nSegments = segmentizeAndWrite(null, segmentsOutStream); // shared last
        tileManager.setNumberOfSharedSegments(nSegments);
        writeVerticesToStream(sharedVertexMap, verticesOutStream);
        sharedVertexMap.clear();

        segmentsOutStream.close();
        verticesOutStream.close();
        tileManager.writeToFile();

        // Runs only after both files are closed, since it rereads and replaces them on disk.
        if (useQuadTileOrder) orderByQuadTile(verticesOutFile, segmentsOutFile);
    }

    // ------------------------------------------------------------------------

    private boolean postValidate(Way way) {
        // Polygons are always dropped, and invalid ways are kept only as route members; caching
        // and segmenting use the same filter, so every segmented node has been cached.
        if (way.isPolygon()) return false;

        if (way.isInvalid() && !way.isRouteMember()) {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------------

    private boolean decoupleNodeId(Way way, Node node) {
        // Acts only in strict mode, on a level crossing that lies on a rail way; the node id is
        // changed in place, so the rail side and the road side of the same crossing get separate
        // map keys.
        if (DECOUPLE_MODE_STRICT == decoupleMode
                && way.isRail()
                && node.isLevelCrossing()) {
            node.setId(node.getId() ^ DECOUPLE_XOR); // flip the two highest bits
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------

    private void assignVertexIds(Tile tile) {

        // Requests a collection before a new map is allocated, just after the previous tile's map
        // was cleared.
        System.gc();
        String tileIdName;
        long nNodes;
        File waysInFile;

        if (null == tile) { // shared
            tileIdName = "SHARED";
            nNodes = tileManager.getNumberOfSharedWaysNodes();
            waysInFile = new File(workDir, Joiner.SHARED_WAYS_FILENAME);
            // The shared map is given 1.5 times the node count as capacity, a tile map exactly the
            // count; for example, 2,000,000 shared way nodes give 3,000,000.
            sharedVertexMap = new VertexHashMap((int) (nNodes * 1.5));
        } else { // tiled
            tileIdName = Tile.getTileName(tile.getId());
            nNodes = tile.getNumberOfWaysNodes();
            waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            tiledVertexMap = new VertexHashMap((int) nNodes);
        }

        // --- read input file for every tile and store all in HashMap
        InStream waysInStream = new InStreamDisk(waysInFile);
        byte varType = waysInStream.readByte();

        // The input must begin with the Way type id; any other byte aborts the run.
        if (varType != VarTypeDesk.typeIdOf(Way.class))
            throw new RuntimeException("Unexpected VarType " + varType);

        long n = 0L;
        Way way = new Way();
        while (!waysInStream.isEof()) {
            way.readFromStream(waysInStream);

            if (!postValidate(way)) continue;

            final boolean railWay = way.isRail();
            final Node[] nodes = way.getNodes();
            final int nl = nodes.length;
            for (int i = 0; i < nl; i++) {
                // The first and last node of a way always become vertices, because segments must
                // end there.
                final boolean sourceOrTargetIndex = i == 0 || i == nl - 1;
                final Node node = nodes[i];
                final long osmNodeId = node.getId();
                byte osmNodeClazz = node.getClazz();
                // Called before the map lookups, so in strict mode node.getId() below is already
                // the XORed key, while osmNodeId keeps the value read from the file.
                final boolean decoupleById = decoupleNodeId(way, node);

                // Marks a barrier by setting the top bit of the class byte stored on the vertex.
                if (node.isBarrier()) osmNodeClazz |= 0b10000000;

                // In a tile pass, a node already in the shared map is updated there; only nodes
                // unknown to both maps are added to the tile map.
                VertexHashMap targetMap = sharedVertexMap;
                Vertex vertex = targetMap.get(node.getId());
                if (tile != null && null == vertex) {
                    targetMap = tiledVertexMap;
                    vertex = targetMap.get(node.getId());
                }
                if (null == vertex) {

                    Membership[] memberships
                            = node.getMemberships();

                    // A first sighting is a vertex if it is a barrier or isLatLonOnly is false.
                    boolean isVertex = node.isBarrier() || !node.isLatLonOnly();

                    // In simple mode, a level crossing on a rail way does not split the rail by
                    // itself; it still becomes a vertex below when it is the way's first or last
                    // node.
                    if (DECOUPLE_MODE_SIMPLE == decoupleMode
                            && railWay
                            && isVertex
                            && node.isLevelCrossing()) {
                        isVertex = false;
                    }
                    isVertex |= sourceOrTargetIndex;

                    try {
                        if (isVertex) {
                            vertex = new Vertex();
                            vertex.setClazz(osmNodeClazz);
                            vertex.setCoord(node.getCoord());
                            vertex.setOsmName(node.getName());
                            vertex.setCustom(node.getCustom());

                            // The id is negated for a decoupled node, and writeVerticesToStream
                            // later uses that sign to restore the XORed key.
                            final int vid = ++nextVertexId;
                            vertex.setId(decoupleById ? -vid : vid);

                            // Via restrictions start with from and to set to 0; updateRestrictions
                            // fills them in during segmentize.
                            Restriction[] vias = filterVias(memberships);
                            if (null != vias) {
                                vertex.setRestrictions(vias);

                                if (vias.length >= VIAS_CRITICAL_LEN) {
                                    log.warn("Node #" + osmNodeId + " (Vertex #" + nextVertexId
                                            + ") referenced by " + vias.length + " Restrictions");
                                }
                            }
                        }

                        // always associate the @osmId with Vertex.ID == 0
                        // we'll use it later to find vertex coordinates for segments
                        targetMap.put(node.getId(), vertex);
                        // Counts first sightings only; repeat sightings of a node take the else
                        // branch and are not counted.
                        n++;

                        if (n % 1_000_000L == 0)
                            log.progress(Utils.DF(n) + " of " + Utils.DF(nNodes) +
                                " WayNodes cached (" + tileIdName + ") - " + Utils.MB());

                    } catch (OutOfMemoryError ome) {
                        // Logs how far caching got, then rethrows, so the run stops.
                        log.fatal("Failed to cache Node " + Utils.DF(n) + " of " +
                                Utils.DF(nNodes) + " - " + Utils.MB());
                        throw ome;
                    }

                } else if (DECOUPLE_MODE_SIMPLE != decoupleMode
                        || !railWay
                        || !node.isLevelCrossing()
                        || sourceOrTargetIndex) {
                    // Reached on every repeat sighting except, in simple mode, an interior level
                    // crossing on a rail way.
                    vertex.incRefCounter();

                    // A node first cached as a plain way node and met again, for example where two
                    // ways cross, is promoted to a vertex here with the next id.
                    if (0 == vertex.getId()) { // a source or target must become a vertex
                        final int vid = ++nextVertexId;
                        vertex.setId(decoupleById ? -vid : vid);
                        vertex.setClazz(osmNodeClazz);
                        vertex.setCoord(node.getCoord());
                        vertex.setOsmName(node.getName());
                        vertex.setCustom(node.getCustom());
                        targetMap.put(osmNodeId, vertex);
                    } else {
                        // write the changed vertex back into the map
                        targetMap.override(vertex);
                    }
                }
            }
        }
        waysInStream.close();
        log.info(Utils.DF(n) + " of " + Utils.DF(nNodes) +
                " WayNodes cached (" + tileIdName + ") - " + Utils.MB());

        // Reports collisions of the map that was just filled.
        VertexHashMap map = null == tile ? sharedVertexMap : tiledVertexMap;
        log.debug("Hash Collisions Max : " + Utils.DF(map.getCollisionsMax()) +
                " Avg : " + Utils.DF(map.getCollisionsAvg()));
    }

    // ------------------------------------------------------------------------

    private long segmentizeAndWrite(Tile tile, OutStream outStream) {
        // nWays is taken from the tile manager and used only in the log lines.
        long nWays = 0L;
        long nSegments = 0L;
        final File waysInFile;
        final String tileName;

        if (null == tile) { // shared
            waysInFile = new File(workDir, Joiner.SHARED_WAYS_FILENAME);
            nWays = tileManager.getNumberOfSharedWays();
            tileName = "SHARED";
        } else { // tiled
            waysInFile = new File(workDir, TileManager.TILED_WAYS_FILENAME(tile.getId()));
            nWays = tile.getNumberOfWays();
            tileName = Tile.getTileName(tile.getId());
        }

        SegmentedWay wayHolder = new SegmentedWay();
        InStream inStream = new InStreamDisk(waysInFile);
        byte varType = inStream.readByte();
        if (varType != VarTypeDesk.typeIdOf(Way.class)) {
            throw new RuntimeException("Unexpected VarType " + varType);
        }

        long n = 0L;
        while (!inStream.isEof()) {
            // One SegmentedWay instance is reused for every record in the stream.
            wayHolder.readFromWayStream(inStream);
            // Applies the same filter as assignVertexIds, so every way segmented here had its
            // nodes cached.
            if (!postValidate(wayHolder)) continue;

            WaySegment[] segments = segmentize(wayHolder);
            wayHolder.setSegments(segments);

            // Memberships have already been used by updateRestrictions inside segmentize, so they
            // are removed from the output unless keepWayMemberships is set.
            if (wayHolder.getMemberships() != null &&
                    !keepWayMemberships) {
                wayHolder.clearMemberships(); // bye bye, memberships
            }

            wayHolder.writeToStream(outStream);
            nSegments += segments.length;
            n++;

            if (n % 100_000L == 0)
                log.progress(Utils.DF(n) + " of " + Utils.DF(nWays) +
                    " ways segmented (" + tileName + ") - " + Utils.MB());
        }
        inStream.close();

        log.info(Utils.DF(nWays) + " ways analyzed, " + Utils.DF(nSegments) +
                " segments created (" + tileName + ") - " + Utils.MB());

        // The caller stores this count on the tile or, for the shared pass, on the tile manager.
        return nSegments;
    }

    // ------------------------------------------------------------------------

    private Vertex lookupVertex(long key) {
        // Without any tile, no tiled map was ever made.
        Vertex vertex = null == tiledVertexMap ? null : tiledVertexMap.get(key);
        // A vertex found only in the shared map is flagged as shared, so overrideVertex writes
        // later changes back to that map.
        if (null == vertex) { // lookup in shared
            vertex = sharedVertexMap.get(key);
            if (null == vertex) return null;
            vertex.setShared(true);
        }
        return vertex;
    }

    // ------------------------------------------------------------------------

    private void overrideVertex(Vertex vertex) {
        // Writes the vertex back to the map it was looked up in, as recorded by lookupVertex.
        if (vertex.isShared()) {
            sharedVertexMap.override(vertex);
        } else {
            tiledVertexMap.override(vertex);
        }
    }

    // ------------------------------------------------------------------------

    private void moveNodeToVertexIfDifferent(Node node, Vertex vertex) {
        // Coordinates are long values, so only a node that really lies elsewhere than its vertex
        // is warned about and moved.
        if (node.getCoord() != vertex.getCoord()) {
            log.warn("Coordinates of Node and Vertex do not match.\n" +
                    "Moving " + node + " to (" + vertex.getLat() + " " + vertex.getLon() + ")");
            // The way's node takes the vertex coordinate, so the written way meets its vertex
            // exactly.
            node.setCoord(vertex.getCoord());
        }
    }

    // ------------------------------------------------------------------------

    private WaySegment[] segmentize(Way way) {
        // Walks the nodes of one way and starts a new segment at each interior vertex. For
        // example, a 5-node way whose only interior vertex is at index 2 yields segments 0–2 and
        // 2–4.
        int nSegments = 0;
        int idxFrom = 0;
        Vertex targetVertex;
        WaySegment segment;

        // handle the first Node
        Node[] nodes = way.getNodes();
        final int idxMax = nodes.length - 1;
        Node node = nodes[0];
        // The way was read fresh from the file, so the strict-mode XOR is applied again to look up
        // the same key that was used while caching.
        boolean decoupledById = decoupleNodeId(way, node);
        Vertex sourceVertex = lookupVertex(node.getId());
        // A decoupled vertex is stored with a negative id, and negating it gives the positive id
        // that goes into the segment; for example, a stored id of -42 becomes source 42.
        if (decoupledById) sourceVertex.setId(-sourceVertex.getId());
        targetVertex = null;
        segment = null;
        moveNodeToVertexIfDifferent(node, sourceVertex);

        // Covers interior nodes only; the last node always closes the final segment after the
        // loop.
        for (int idx = 1; idx < idxMax; idx++) {
            node = nodes[idx];
            decoupledById = decoupleNodeId(way, node);
            targetVertex = lookupVertex(node.getId());
            if (decoupledById) targetVertex.setId(-targetVertex.getId());
            // Id 0 marks a cached node that is not a vertex, so it stays inside the current
            // segment.
            if (targetVertex.getId() == 0) {
                continue;
            } // not a vertex -> skip

            moveNodeToVertexIfDifferent(node, targetVertex);

            int segmentId = ++nextSegmentId;
            segment = new WaySegment(
                    segmentId, sourceVertex.getId(), targetVertex.getId(), idxFrom, idx);

            // Each endpoint records this segment as from or to of any restriction that matches
            // this way.
            updateRestrictions(sourceVertex, way, segmentId);
            updateRestrictions(targetVertex, way, segmentId);

            segmentsBuffer[nSegments++] = segment; // scope: 0..way.getNodes().length


            // double the size if it's getting to small 
            if (nSegments > segmentsBuffer.length - 10) {
                segmentsBuffer = Arrays.copyOf(segmentsBuffer, segmentsBuffer.length * 2);
                log.warn("Increasing SegmentsBuffer to " + Utils.DF(segmentsBuffer.length));
                log.debug("Way: " + way);
            }

            // The next segment starts at the node where this one ends.
            idxFrom = idx;
            sourceVertex = targetVertex;
        }

        // handle the last Node
        int segmentId = ++nextSegmentId;
        node = nodes[idxMax];
        decoupledById = decoupleNodeId(way, node);
        targetVertex = lookupVertex(node.getId());
        if (decoupledById) targetVertex.setId(-targetVertex.getId());
        moveNodeToVertexIfDifferent(node, targetVertex);

        segment = new WaySegment(
                segmentId, sourceVertex.getId(), targetVertex.getId(), idxFrom, idxMax);

        updateRestrictions(sourceVertex, way, segmentId);
        updateRestrictions(targetVertex, way, segmentId);

        segmentsBuffer[nSegments++] = segment;


        // Return the buffer scope
        return Arrays.copyOf(segmentsBuffer, nSegments);
    } // segmentize

    // ------------------------------------------------------------------------

    /**
     * Collects the via-node restrictions from the given memberships.
     */
    private Restriction[] filterVias(Membership[] memberships) {
        // Returns null rather than an empty array when no membership qualifies, so vertices
        // without vias carry no restriction array.
        if (null == memberships) return null;

        Restriction[] vrs = new Restriction[memberships.length];
        int n = 0;

        for (int i = 0; i < memberships.length; i++) {
            long id = memberships[i].getId();
            byte role = memberships[i].getRole();
            byte clazz = memberships[i].getClazz();
            // Keeps memberships with role 3 whose class byte has 1000 as its upper four bits; for
            // example, class 0x85 passes and 0x90 does not.
            if (role == 3
                    && (byte) 0x80 == ((byte) 0b11110000 & clazz)) {
                vrs[n++] = new Restriction(id, clazz, 0, 0);
            }
        }
        return 0 == n ? null : Arrays.copyOf(vrs, n);
    }

    // ------------------------------------------------------------------------

    /**
     * Per Vertex - for all related Ways.
     */
    private void updateRestrictions(Vertex vertex, Way way, int segmentId) {
        Restriction[] vertexRestrictions = vertex.getRestrictions();
        if (null == vertexRestrictions) return;

        Membership[] wayMemberships = way.getMemberships();
        if (null == wayMemberships) return;

        // For each restriction on the vertex, a matching membership of the way with role 1 sets
        // from, and role 2 sets to, to the current segment; a later call for the same vertex and
        // way overwrites an earlier one.
        for (int i = 0; i < vertexRestrictions.length; i++) {
            Restriction restriction = vertexRestrictions[i];
            for (int j = 0; j < wayMemberships.length; j++) {
                long relId = restriction.getId();
                Membership wayRel = wayMemberships[j];
                if (relId == wayRel.getId()) {
                    byte role = wayRel.getRole();
                    if (1 == role) {
                        vertexRestrictions[i].setFrom(segmentId);
                        // The changed vertex is written back into the map it came from.
                        overrideVertex(vertex);
                    } else if (2 == role) {
                        vertexRestrictions[i].setTo(segmentId);
                        overrideVertex(vertex);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    private void writeVerticesToStream(VertexHashMap map, OutStream outStream) {
        // Keys cover every cached node; entries without a vertex are skipped through isNull.
        LongArray keys = map.getKeys();
        long nKeys = keys.getSize();
        Vertex vertex;

        long n = 0L;
        for (long i = 0; i < nKeys; i++) {
            long osmId = keys.get(i);
            if (!map.isNull(osmId)) {
                vertex = map.get(osmId);

                int vertexId = vertex.getId();
                // A stored vertex should never have id 0, so this case is logged as an error.
                if (vertexId != 0) {
                    // A negative id marks a decoupled node; for example, -7 is written as 7 and
                    // its key is XORed back to the OSM node id.
                    if (vertexId < 0) {
                        vertex.setId(-vertexId);
                        osmId ^= DECOUPLE_XOR; // restore the original osm id
                    }
                    // The OSM id is taken from the map key and set on the vertex just before
                    // writing.
                    vertex.setOsmId(osmId);
                    vertex.writeToStream(outStream);
                    n++;

                    if (n % 500_000L == 0)
                        log.progress(Utils.DF(n) + " vertices of " +
                            Utils.DF(nKeys) + " nodes written - " + Utils.MB());
                } else {
                    log.error("Sth. went terribly wrong here"); // should never happen
                }
            }
        }

        log.info(Utils.DF(n) + " vertices of " +
                Utils.DF(nKeys) + " nodes written - " + Utils.MB());
    }

    // ------------------------------------------------------------------------

    private void orderByQuadTile(File vFile, File wFile) {
        Vertex vertex = new Vertex();
        SegmentedWay way = new SegmentedWay();
        LongIntBag vertexBag = new LongIntBag();

        log.info("Calculating QuadTiles for Vertex-Coordinates");

        InStream inStream = new InStreamDisk(vFile);
        inStream.readByte(); // varType (cheating)
        // First pass reads every written vertex and pairs its quad tile with its current id.
        while (!inStream.isEof()) {
            vertex.readFromStream(inStream);
            long q = GeoUtils.calcQuadTile(vertex.getCoord());
            vertexBag.add(q, vertex.getId());
        }
        inStream.close();
        log.info("Renumbering Vertices by QuadTileOrder");
        // After sorting by quad tile, a vertex's position in the bag gives its new id.
        vertexBag.sort();

        IntArray oldIds = vertexBag.getValues();
        long n = vertexBag.getSize();
        int[] newIds = new int[(int) n];
        for (int i = 0; i < n; i++) {
            // Builds the table from old id to new id and assumes the old ids are exactly 1..n; for
            // example, sorted old ids 3,1,2 give new ids 1 for 3, 2 for 1 and 3 for 2.
            newIds[oldIds.get(i) - 1] = i + 1;
        }
        vertexBag.clear();

        // The rewritten file is built in the same directory and then replaces the original.
        File tmpFile = Utils.createTmpFile(vFile.getParentFile());
        OutStream outStream = new OutStreamDisk(tmpFile);
        inStream = new InStreamDisk(vFile);
        outStream.writeByte(inStream.readByte()); // varType (cheating)
        while (!inStream.isEof()) {
            vertex.readFromStream(inStream);
            vertex.setId(newIds[vertex.getId() - 1]);
            vertex.writeToStream(outStream);
        }
        inStream.close();
        outStream.close();
        vFile.delete();
        tmpFile.renameTo(vFile);

        log.info("Modifying Vertices in WaySegments");

        tmpFile = Utils.createTmpFile(vFile.getParentFile());
        outStream = new OutStreamDisk(tmpFile);
        inStream = new InStreamDisk(wFile);
        outStream.writeByte(inStream.readByte()); // varType (cheating)
        // Segment endpoints are mapped through the same table, so segments stay consistent with
        // the renumbered vertices.
        while (!inStream.isEof()) {
            way.readFromStream(inStream);
            WaySegment[] segs = way.getSegments();
            for (int i = 0; i < segs.length; i++) {
                segs[i].setSourceId(newIds[segs[i].getSourceId() - 1]);
                segs[i].setTargetId(newIds[segs[i].getTargetId() - 1]);
            }
            way.writeToStream(outStream);
        }
        inStream.close();
        outStream.close();
        // The original segments file is deleted before the temporary file is renamed to its name.
        wFile.delete();
        tmpFile.renameTo(wFile);

        log.info("QuadTiling finished");
    }

}
