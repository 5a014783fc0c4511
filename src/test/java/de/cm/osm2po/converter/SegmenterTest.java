/*
 * Drives the Segmenter end to end on small hand-built ways. segment writes one shared and one
 * tiled joined-ways file plus the tile index, runs the Segmenter, and loads its vertex and segment
 * files into the ways and vertices maps. While loading, it checks that vertex ids are unique and
 * that each segment's end vertices sit on the way nodes they index. Every node coordinate is
 * derived from its osm id, so a vertex read back can be matched to its node by osm id alone. Each
 * test then asserts the segments of a way as osm-id pairs through segs.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestConfig;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarTypeDesk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SegmenterTest {

    /**
     * Id of the one numbered tile; every way not in the shared file is written under it.
     */
    private static final int TILE = 7;
    /**
     * RESTRICTION is the class byte given to restriction memberships; the restriction test expects
     * it back as the class of the emitted restriction.
     */
    private static final byte NO = 0, RESTRICTION = (byte) 0x81;

    @TempDir
    File dir;
    private Config config;
    private final Map<Long, SegmentedWay> ways = new HashMap<>();
    /**
     * A TreeMap keyed by vertex id, so iteration lists vertices in id order, which the quad-tile
     * test relies on.
     */
    private final Map<Integer, Vertex> vertices = new TreeMap<>();

    @AfterEach
    void close() {
        config.close();
    }

    /**
     * Maps an osm id to a coordinate that grows with it, e.g. id 2 gives 50.02 and 8.02; the
     * read-back compares each vertex coordinate against c of its own osm id.
     */
    private static long c(long osmId) {
        return GeoUtils.toCoord(50 + osmId / 100.0, 8 + osmId / 100.0);
    }

    private static Node n(long id, byte clazz, boolean barrier) {
        return new Node(id, c(id), clazz, null, barrier, null);
    }

    private static Node n(long id) {
        return n(id, NO, false);
    }

    /**
     * Builds a way with fixed attributes; only the rail flag and the nodes vary between tests.
     */
    private static Way w(long id, boolean rail, Node... nodes) {
        return new Way(id, nodes, null, (byte) 1, 0, 50, 0, rail, false, false, null);
    }

    private static Membership[] m(long relationId, int role, byte clazz) {
        return new Membership[] {new Membership(relationId, (byte) role, clazz)};
    }

    /** Writes the jw files as the Joiner does, runs the Segmenter and reads back its output. */
    private void segment(String arg, Way[] shared, Way... tiled) {
        config = TestConfig.create(dir, arg);
        TileManager tileManager = new TileManager(config);
        for (int t : new int[] {TileManager.SHARED_TILE_ID, TILE}) {
            // The shared file gets a fixed name and the tile gets its name from TileManager.
            String name = t == TILE ? TileManager.TILED_WAYS_FILENAME(t) : "jw_shared.2po";
            OutStream out = new OutStreamDisk(new File(dir, name));
            // Each file starts with the type id of Way, the header the Segmenter checks;
            // jwFileOfAnotherVarTypeIsRejected replaces it.
            out.writeByte(VarTypeDesk.typeIdOf(Way.class));
            for (Way way : t == TILE ? tiled : shared) {
                way.writeToStream(out);
                // Node counts are registered per tile so that the tile index written below matches
                // the files.
                tileManager.addWay(t, way.getNodes().length);
            }
            out.close();
        }
        tileManager.writeToFile();
        Segmenter segmenter = new Segmenter();
        segmenter.init(config);
        segmenter.run();
        segmenter.close();

        InStream in = new InStreamDisk(new File(dir, Segmenter.VERTICES_FILENAME));
        assertEquals(VarTypeDesk.typeIdOf(Vertex.class), in.readByte());
        while (!in.isEof()) {
            Vertex v = new Vertex().readFromStream(in);
            // put returns the previous value, so a non-null result means the Segmenter emitted the
            // same vertex id twice.
            assertNull(vertices.put(v.getId(), v), "unique id");
            assertEquals(c(v.getOsmId()), v.getCoord(), "osm id and coordinate");
        }
        in.close();
        in = new InStreamDisk(new File(dir, Segmenter.SEGMENTS_FILENAME));
        assertEquals(VarTypeDesk.typeIdOf(SegmentedWay.class), in.readByte());
        while (!in.isEof()) {
            SegmentedWay way = new SegmentedWay().readFromStream(in);
            ways.put(way.getId(), way);
            for (WaySegment s : way.getSegments()) {
                // Segment ends are node indexes into the way, and the vertex each one names must
                // lie at that node's coordinate.
                assertEquals(way.getNodes()[s.getIdxFrom()].getCoord(), vertices.get(s.getSourceId()).getCoord());
                assertEquals(way.getNodes()[s.getIdxTo()].getCoord(), vertices.get(s.getTargetId()).getCoord());
            }
        }
        in.close();
    }

    /** The segments of a way as osm ids of their source and target vertices. */
    private String segs(long wayId) {
        // For example, a way split at node 2 between nodes 1 and 3 yields "1-2 2-3".
        return Arrays.stream(ways.get(wayId).getSegments()).map(s -> vertices.get(s.getSourceId()).getOsmId()
                + "-" + vertices.get(s.getTargetId()).getOsmId()).collect(Collectors.joining(" "));
    }

    @Test
    void crossingBecomesVertexAcrossSharedAndTile() {
        // Way 1 is shared and ways 2 and 3 lie in tile 7. Node 2, on ways 1 and 2, becomes a
        // vertex. Node 7 lies on way 3 alone, so way 3 stays the single segment 6-8 and the
        // vertices are 1, 2, 3, 4, 5, 6 and 8.
        segment("keepWayMemberships=false", new Way[] {w(1, false, n(1), n(2), n(3))},
                w(2, false, n(4), n(2), n(5)), w(3, false, n(6), n(7), n(8)));
        assertEquals("1-2 2-3", segs(1));
        assertEquals("4-2 2-5", segs(2));
        assertEquals("6-8", segs(3));
        assertEquals(7, vertices.size());
        // Three is the count of segments from the ways written to tile 7, two from way 2 and one
        // from way 3, without the two from shared way 1.
        assertEquals(3, new TileManager(config).readFromFile().getTile(0).getNumberOfSegments());
    }

    @Test
    void barrierSplitsWayAndMarksVertexClass() {
        // all ways shared: no tile at all
        segment("keepWayMemberships=false", new Way[] {w(1, false, n(1), n(2, NO, true), n(3))});
        assertEquals("1-2 2-3", segs(1));
        // The barrier node 2 ends the first segment, and its vertex must carry class 0x80 although
        // the node was built with class NO.
        assertEquals((byte) 0x80, vertices.get(ways.get(1L).getSegments()[0].getTargetId()).getClazz());
    }

    @Test
    void polygonsAndInvalidWaysAreSkippedUnlessRouteMembers() {
        Way routeMember = new Way(4, new Node[] {n(8), n(9)}, null, NO, 0, 0, 0, false, false, true, null);
        routeMember.setMemberships(m(200, 0, (byte) 1));
        // Ways 2 and 3 are dropped, and way 4 is kept through its membership in relation 200. Node
        // 2 then lies only on way 1, so way 1 is not split there and the vertices are 1, 3, 8 and
        // 9.
        segment("keepWayMemberships=false", new Way[0], w(1, false, n(1), n(2), n(3)),
                new Way(2, new Node[] {n(4), n(2), n(5), n(4)}, null, NO, 0, 0, 0, false, true, false, null),
                new Way(3, new Node[] {n(6), n(2), n(7)}, null, NO, 0, 0, 0, false, false, true, null),
                routeMember);
        assertEquals(Set.of(1L, 4L), ways.keySet());
        assertEquals("1-3", segs(1));
        assertEquals("8-9", segs(4));
        assertEquals(4, vertices.size());
    }

    /** Rail way 1 passes level crossing 2 (also on road 2) and level crossing 3 (rail only); no decoupleMode means simple. */
    @ParameterizedTest
    @CsvSource({"decoupleMode=off,6,1-2 2-3 3-4", "keepWayMemberships=false,5,1-2 2-4",
            "decoupleMode=STRICT,7,1-2 2-3 3-4"})
    void decoupleModesAtLevelCrossing(String arg, int nVertices, String railSegs) {
        // Both nodes carry the level-crossing class; only node 2 also lies on road way 2.
        Node[] lc = {n(2, Node.CLAZZ_LEVEL_CROSSING, false), n(3, Node.CLAZZ_LEVEL_CROSSING, false)};
        segment(arg, new Way[] {w(2, false, n(5), lc[0], n(6))}, w(1, true, n(1), lc[0], lc[1], n(4)));
        assertEquals(railSegs, segs(1));
        assertEquals("5-2 2-6", segs(2));
        // Traced: off splits at 2 and 3 for six vertices, and simple splits only at 2 for five.
        // STRICT keeps the off splits yet yields seven vertices, one more than the osm ids seen in
        // segs.
        assertEquals(nVertices, vertices.size());
    }

    /** From way in the tile, to way shared: the via vertex is shared and updated from both passes. */
    @ParameterizedTest
    @CsvSource({"false", "true"})
    void restrictionAtViaGetsFromAndToSegmentsAndWayMembershipsKeptIfSet(boolean keep) {
        Node via = n(2);
        // Of the three relations on the via node, only 100 also has from and to ways; 101 has
        // another class and 102 has no way, and neither is expected as a restriction.
        via.setMemberships(new Membership[] {new Membership(100, (byte) 3, RESTRICTION),
                new Membership(101, (byte) 3, (byte) 1), new Membership(102, (byte) 1, RESTRICTION)});
        Way from = w(1, false, n(1), via), to = w(2, false, via, n(3));
        from.setMemberships(m(100, 1, RESTRICTION));
        to.setMemberships(m(100, 2, RESTRICTION));
        // The from way lies in the tile and the to way in the shared file, so both passes meet the
        // via vertex.
        segment("keepWayMemberships=" + keep, new Way[] {to}, from);
        Restriction[] rs = vertices.get(ways.get(1L).getSegments()[0].getTargetId()).getRestrictions();
        assertEquals(1, rs.length);
        assertEquals(100, rs[0].getId());
        assertEquals(RESTRICTION, rs[0].getClazz());
        // from and to hold segment ids, here the single segments of ways 1 and 2.
        assertEquals(ways.get(1L).getSegments()[0].getId(), rs[0].getFrom());
        assertEquals(ways.get(2L).getSegments()[0].getId(), rs[0].getTo());
        assertEquals(keep, ways.get(1L).getMemberships() != null);
        assertEquals(keep, ways.get(2L).getMemberships() != null);
    }

    @Test
    void jwFileOfAnotherVarTypeIsRejected() {
        // A normal run first creates config and the tile index that the second run reads.
        segment("keepWayMemberships=false", new Way[0], w(1, false, n(1), n(2)));
        OutStream out = new OutStreamDisk(new File(dir, "jw_shared.2po"));
        // Overwrites the shared file with only a Vertex header, so the next run must reject it.
        out.writeByte(VarTypeDesk.typeIdOf(Vertex.class));
        out.close();
        Segmenter segmenter = new Segmenter();
        segmenter.init(config);
        assertTrue(assertThrows(RuntimeException.class, segmenter::run).getMessage().startsWith("Unexpected VarType"));
    }

    @Test
    void quadTileOrderRenumbersVertices() {
        // Both ways list their nodes in falling osm-id order, yet vertex ids 1 to 5 follow osm ids
        // 1, 3, 5, 7 and 9, which are rising coordinates since c grows with the id.
        segment("useQuadTileOrder=true", new Way[0], w(1, false, n(9), n(5), n(1)),
                w(2, false, n(7), n(5), n(3)));
        assertEquals(List.of(1L, 3L, 5L, 7L, 9L),
                vertices.values().stream().map(Vertex::getOsmId).collect(Collectors.toList()));
        assertEquals(List.of(1, 2, 3, 4, 5), new ArrayList<>(vertices.keySet()));
        assertEquals("9-5 5-1", segs(1));
        assertEquals("7-5 5-3", segs(2));
    }
}
