/*
 * Holds one tile's id and its counts of ways, way nodes and segments, written as four unsigned
 * VarNums in that order. readFromStream must read them in the same order. The two way counters are
 * package-visible so TileManager can increment them directly.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * The counts of one tile of {@link TileManager}.
 */
public class Tile implements Var<Tile> {

    private int id;
    long numberOfWays;
    long numberOfWaysNodes;
    private long numberOfSegments;

    public Tile() {
    }

    /**
     * TileManager uses this constructor to create a tile when the first way in it is counted.
     */
    Tile(int id) {
        this.id = id;
    }

    public static String getTileName(int id) {
        return "Tile " + id;
    }

    public int getId() {
        return id;
    }

    public long getNumberOfWays() {
        return numberOfWays;
    }

    public long getNumberOfWaysNodes() {
        return numberOfWaysNodes;
    }

    public long getNumberOfSegments() {
        return numberOfSegments;
    }

    public void setNumberOfSegments(long numberOfSegments) {
        this.numberOfSegments = numberOfSegments;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(id, outStream);
        VarNum.writeUnsigned(numberOfWays, outStream);
        VarNum.writeUnsigned(numberOfWaysNodes, outStream);
        VarNum.writeUnsigned(numberOfSegments, outStream);
    }

    @Override
    public Tile readFromStream(InStream inStream) {
        // The id is narrowed back to int; only the segment count can also be set from outside,
        // through its setter.
        id = (int) VarNum.readUnsigned(inStream);
        numberOfWays = VarNum.readUnsigned(inStream);
        numberOfWaysNodes = VarNum.readUnsigned(inStream);
        numberOfSegments = VarNum.readUnsigned(inStream);
        return this;
    }
}
