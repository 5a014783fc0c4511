package de.cm.osm2po.converter.segmenter;

import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.primitives.LongArray;

/**
 * Long keys to vertices, by open addressing. It holds copies: a change to a vertex that get
 * returned is invisible until it is put back with override.
 */
public class VertexHashMap {

    /**
     * The expected number of keys, used by clear to size the table every time.
     */
    private final int expected;
    private long[] keys;
    private Vertex[] vertices;
    /**
     * Marks taken slots, because key 0 and a null vertex are both valid entries.
     */
    private boolean[] used;
    private int size;
    /**
     * Keys in first-put order; rehash leaves it unchanged.
     */
    private LongArray keyOrder;
    private int collisionsMax;
    private long collisionsSum;

    public VertexHashMap(int expected) {
        this.expected = expected;
        clear();
    }

    /** Empties the map; it stays usable. */
    public void clear() {
        int capacity = 16;
        // Smallest power of two, at least 16, that keeps expected within three quarters: 100 gives
        // 256. The long math keeps a large expected from overflowing.
        while (capacity * 3L < expected * 4L) {
            capacity <<= 1;
        }
        keys = new long[capacity];
        vertices = new Vertex[capacity];
        used = new boolean[capacity];
        size = 0;
        keyOrder = new LongArray();
        collisionsMax = 0;
        collisionsSum = 0;
    }

    private int home(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        // Folding in the high half lets high key bits reach the slot; the mask needs a
        // power-of-two length.
        return (int) (h ^ (h >>> 32)) & (keys.length - 1);
    }

    private int slotOf(long key) {
        int mask = keys.length - 1;
        int slot = home(key);
        // Linear probing stops at the key or at the first free slot; one always exists because the
        // load stays at most three quarters.
        while (used[slot] && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    /** @return a copy of the vertex, a new vertex with id 0 if the key was put with null, else null */
    public Vertex get(long key) {
        int slot = slotOf(key);
        if (!used[slot]) return null;
        // The osm id comes from the key, so override puts the copy back under the same key.
        Vertex vertex = null == vertices[slot] ? new Vertex() : new Vertex(vertices[slot]);
        vertex.setOsmId(key);
        return vertex;
    }

    /** Stores a copy of the vertex, or null, under the key. */
    public void put(long key, Vertex vertex) {
        int slot = slotOf(key);
        if (!used[slot]) {
            // Grows before the insert that would pass three quarters: with 16 slots, the 13th key
            // rehashes, and its slot is searched again.
            if ((size + 1) * 4 > keys.length * 3) {
                rehash();
                slot = slotOf(key);
            }
            insert(slot, key);
            // Only new keys are added to keyOrder; putting a key again replaces just its vertex.
            keyOrder.add(key);
        }
        vertices[slot] = null == vertex ? null : new Vertex(vertex);
    }

    /** Stores a copy of the vertex under its own osm id, the key that get left in it. */
    public void override(Vertex vertex) {
        put(vertex.getOsmId(), vertex);
    }

    public boolean isNull(long key) {
        // Also true for an absent key, whose free slot holds null.
        return null == vertices[slotOf(key)];
    }

    /** @return the keys in the order first put */
    public LongArray getKeys() {
        return keyOrder;
    }

    public int getCollisionsMax() {
        return collisionsMax;
    }

    public double getCollisionsAvg() {
        return 0 == size ? 0 : (double) collisionsSum / size;
    }

    /** Takes the free slot for the key and counts how far it lies from the key's home slot. */
    private void insert(int slot, long key) {
        // Distance from the home slot with wrap: with 16 slots, home 14 and slot 1 give 3.
        int collisions = (slot - home(key)) & (keys.length - 1);
        collisionsMax = Math.max(collisionsMax, collisions);
        collisionsSum += collisions;
        used[slot] = true;
        keys[slot] = key;
        size++;
    }

    private void rehash() {
        long[] oldKeys = keys;
        Vertex[] oldVertices = vertices;
        boolean[] oldUsed = used;
        keys = new long[oldKeys.length * 2];
        vertices = new Vertex[keys.length];
        used = new boolean[keys.length];
        size = 0;
        collisionsMax = 0;
        collisionsSum = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) {
                int slot = slotOf(oldKeys[i]);
                insert(slot, oldKeys[i]);
                // Vertices move as they are, without a copy, since the map already owns them.
                vertices[slot] = oldVertices[i];
            }
        }
    }
}
