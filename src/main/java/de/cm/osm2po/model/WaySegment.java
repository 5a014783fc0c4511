package de.cm.osm2po.model;

/**
 * A part of a way between two vertices.
 */
public class WaySegment {

    private final int id;
    /**
     * sourceId and targetId are not final and can be changed through their setters after
     * construction. id and both indices stay fixed.
     */
    private int sourceId;
    private int targetId;
    /**
     * idxFrom and idxTo are positions in the way's node list, not node ids.
     */
    private final int idxFrom;
    private final int idxTo;

    /**
     * @param idxFrom index of the source node in the way
     * @param idxTo   index of the target node in the way
     */
    public WaySegment(int id, int sourceId, int targetId, int idxFrom, int idxTo) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.idxFrom = idxFrom;
        this.idxTo = idxTo;
    }

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getIdxFrom() {
        return idxFrom;
    }

    public int getIdxTo() {
        return idxTo;
    }
}
