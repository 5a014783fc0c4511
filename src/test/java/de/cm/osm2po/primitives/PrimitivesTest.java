/*
 * Exercises two primitives: VarNum's unsigned variable-length encoding, written to disk and read
 * back, and VertexHashMap, which stores vertices by osm id and hands out copies.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.converter.segmenter.VertexHashMap;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Vertex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class PrimitivesTest {

    @Test
    void varNumRoundTripsNegativeAndLongValues(@TempDir File dir) {
        // Negative values and both long extremes must survive the unsigned encoding, and 128 is
        // included as well.
        long[] values = {-2L, Long.MIN_VALUE, Long.MAX_VALUE, 128L};
        File file = new File(dir, "n");
        OutStream out = new OutStreamDisk(file);
        for (long v : values) VarNum.writeUnsigned(v, out);
        out.close();
        InStream in = new InStreamDisk(file);
        for (long v : values) assertEquals(v, VarNum.readUnsigned(in));
        // Nothing may remain after the last value, so the reads consume exactly the bytes written.
        assertTrue(in.isEof());
        in.close();
    }

    @Test
    void vertexHashMapHoldsCopiesUntilOverride() {
        VertexHashMap map = new VertexHashMap(0);
        Vertex vertex = new Vertex();
        vertex.setId(-5);
        vertex.setRestrictions(new Restriction[] {new Restriction(100, (byte) 0x81, 0, 0)});
        map.put(7L, vertex);
        map.put(8L, null);
        // The vertex is changed after put, yet get below still returns -5, so the map holds its
        // own copy.
        vertex.setId(1);

        Vertex got = map.get(7L);
        assertEquals(-5, got.getId());
        // The returned vertex carries the key as its osm id.
        assertEquals(7L, got.getOsmId());
        got.setId(5);
        got.getRestrictions()[0].setFrom(3);
        assertEquals(-5, map.get(7L).getId());
        // Changes to the copy, including its restriction array, stay out of the map until override
        // writes them back.
        assertEquals(0, map.get(7L).getRestrictions()[0].getFrom());
        map.override(got);
        assertEquals(5, map.get(7L).getId());
        assertEquals(3, map.get(7L).getRestrictions()[0].getFrom());

        assertNull(map.get(9L));
        // A key put with null is present: get returns a vertex with id 0, and isNull tells it
        // apart.
        assertEquals(0, map.get(8L).getId());
        assertTrue(map.isNull(8L));
        assertFalse(map.isNull(7L));
    }

    @Test
    void vertexHashMapGrowsAndKeepsKeysInOrderFirstPut() {
        VertexHashMap map = new VertexHashMap(0);
        for (int i = 100; i > 0; i--) {
            Vertex vertex = new Vertex();
            vertex.setId(i);
            map.put(i * 1_000_003L, vertex);
        }
        // Putting the first key again with null keeps its place in the key order but empties its
        // vertex, hence id 0 at index 0.
        map.put(100 * 1_000_003L, null);
        LongArray keys = map.getKeys();
        assertEquals(100, keys.getSize());
        for (int i = 0; i < 100; i++) {
            // Keys come back in first-put order, 100 times 1_000_003 first, after the map has
            // grown from capacity 0.
            assertEquals((100 - i) * 1_000_003L, keys.get(i));
            assertEquals(i == 0 ? 0 : 100 - i, map.get(keys.get(i)).getId());
        }
    }
}
