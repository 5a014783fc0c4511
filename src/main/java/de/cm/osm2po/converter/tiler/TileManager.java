package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Divides the globe into fixed tiles of 10 by 10 degrees and keeps the counts of the ways in
 * each tile and of those shared by several tiles.
 */
public class TileManager implements Var<TileManager> {

    /** The tile id of a way whose nodes lie in more than one tile. */
    public static final int SHARED_TILE_ID = -1;

    private static final String FILENAME = "tiles.2po";

    private File workDir;
    /**
     * A TreeMap keeps tiles in ascending id order, both for getTile and in the file.
     */
    private final Map<Integer, Tile> tiles = new TreeMap<>();
    private long numberOfSharedWays;
    private long numberOfSharedWaysNodes;
    private long numberOfSharedSegments;

    /**
     * For reading a stream: workDir stays null, so readFromFile and writeToFile resolve tiles.2po
     * against the current directory.
     */
    public TileManager() {
    }

    public TileManager(Config config) {
        workDir = config.getWorkDir();
    }

    public static String TILED_WAYS_FILENAME(int tileId) {
        return "jw_" + tileId + ".2po";
    }

    /** @return the id of the tile that holds the coordinate */
    public static int getTileId(long coord) {
        // Rows 0..17 run from the south and columns 0..35 from the west; min puts lat 90 and lon
        // 180 in the last row or column. For example, lat 52.5 and lon 13.4 give row 14, col 19,
        // id 523.
        int row = Math.min(17, (int) ((GeoUtils.lat(coord) + 90) / 10));
        int col = Math.min(35, (int) ((GeoUtils.lon(coord) + 180) / 10));
        return row * 36 + col;
    }

    /** Counts a way and its nodes in the tile, or as shared for SHARED_TILE_ID. */
    public void addWay(int tileId, int nNodes) {
        if (SHARED_TILE_ID == tileId) {
            numberOfSharedWays++;
            numberOfSharedWaysNodes += nNodes;
        } else {
            // A tile exists only once a way has been counted in it.
            Tile tile = tiles.computeIfAbsent(tileId, Tile::new);
            tile.numberOfWays++;
            tile.numberOfWaysNodes += nNodes;
        }
    }

    public int getNumberOfTiles() {
        return tiles.size();
    }

    /** @param index of the tile, in ascending order of the tile ids */
    public Tile getTile(int index) {
        // The index follows ascending tile ids: with tiles 5 and 523, index 1 is 523.
        return tiles.values().toArray(new Tile[0])[index];
    }

    public long getNumberOfSharedWays() {
        return numberOfSharedWays;
    }

    public long getNumberOfSharedWaysNodes() {
        return numberOfSharedWaysNodes;
    }

    public void setNumberOfSharedSegments(long numberOfSharedSegments) {
        this.numberOfSharedSegments = numberOfSharedSegments;
    }

    public TileManager readFromFile() {
        InStream inStream = new InStreamDisk(new File(workDir, FILENAME));
        readFromStream(inStream);
        inStream.close();
        return this;
    }

    public void writeToFile() {
        OutStream outStream = new OutStreamDisk(new File(workDir, FILENAME));
        writeToStream(outStream);
        outStream.close();
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Layout: tile count, tiles, then the three shared counters; readFromStream reads in the
        // same order.
        VarNum.writeUnsigned(tiles.size(), outStream);
        for (Tile tile : tiles.values()) {
            tile.writeToStream(outStream);
        }
        VarNum.writeUnsigned(numberOfSharedWays, outStream);
        VarNum.writeUnsigned(numberOfSharedWaysNodes, outStream);
        // Written as 0 unless setNumberOfSharedSegments was called.
        VarNum.writeUnsigned(numberOfSharedSegments, outStream);
    }

    @Override
    public TileManager readFromStream(InStream inStream) {
        // Replaces any tiles held before.
        tiles.clear();
        long n = VarNum.readUnsigned(inStream);
        for (long i = 0; i < n; i++) {
            Tile tile = new Tile().readFromStream(inStream);
            tiles.put(tile.getId(), tile);
        }
        numberOfSharedWays = VarNum.readUnsigned(inStream);
        numberOfSharedWaysNodes = VarNum.readUnsigned(inStream);
        numberOfSharedSegments = VarNum.readUnsigned(inStream);
        return this;
    }
}
