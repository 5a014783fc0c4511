/*
 * Extends Way with an array of segments, each written after the plain Way fields as five unsigned
 * numbers: id, source id, target id, idxFrom and idxTo. readFromWayStream reads a stream that
 * holds only the Way fields and leaves segments null, while readFromStream expects the extended
 * form. setSegments must supply an array before writeToStream, which reads its length.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.VarNum;

/**
 * A way with its segments.
 */
public class SegmentedWay extends Way {

    private WaySegment[] segments;

    /** Reads the plain Way form; the way has no segments then. */
    public SegmentedWay readFromWayStream(InStream inStream) {
        super.readFromStream(inStream);
        // Cleared so that a reused instance drops the segments of an earlier read.
        segments = null;
        return this;
    }

    public WaySegment[] getSegments() {
        return segments;
    }

    public void setSegments(WaySegment[] segments) {
        this.segments = segments;
    }

    public void clearMemberships() {
        // Setting memberships to null makes Way write them as a count of 0.
        setMemberships(null);
    }

    @Override
    public void writeToStream(OutStream outStream) {
        super.writeToStream(outStream);
        VarNum.writeUnsigned(segments.length, outStream);
        for (WaySegment s : segments) {
            VarNum.writeUnsigned(s.getId(), outStream);
            VarNum.writeUnsigned(s.getSourceId(), outStream);
            VarNum.writeUnsigned(s.getTargetId(), outStream);
            VarNum.writeUnsigned(s.getIdxFrom(), outStream);
            VarNum.writeUnsigned(s.getIdxTo(), outStream);
        }
    }

    @Override
    public SegmentedWay readFromStream(InStream inStream) {
        super.readFromStream(inStream);
        segments = new WaySegment[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < segments.length; i++) {
            // Java evaluates arguments left to right, so the five reads are consumed in the order
            // they were written.
            segments[i] = new WaySegment((int) VarNum.readUnsigned(inStream), (int) VarNum.readUnsigned(inStream),
                    (int) VarNum.readUnsigned(inStream), (int) VarNum.readUnsigned(inStream),
                    (int) VarNum.readUnsigned(inStream));
        }
        return this;
    }
}
