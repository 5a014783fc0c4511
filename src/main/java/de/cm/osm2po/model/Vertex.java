/*
 * Holds a split point with its integer id, OSM id, class, packed coordinate, name, custom value,
 * turn restrictions and a reference count. It writes all of these to a stream, but not the shared
 * flag. readFromStream reads in the same order and always resets shared to false, so that flag
 * lives only in memory. The copy constructor duplicates each Restriction, so calling setFrom or
 * setTo on a copy's restrictions leaves the original untouched.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * A node at which ways are split into segments.
 */
public class Vertex implements Var<Vertex> {

    private int id;
    private long osmId;
    private byte clazz;
    private long coord;
    private String osmName;
    private Var<?> custom;
    private Restriction[] restrictions;
    /**
     * Raised only by incRefCounter, and kept across write and read.
     */
    private int refCounter;
    /**
     * Reset to false by readFromStream; the copy constructor keeps the source's value.
     */
    private boolean shared; // not written

    public Vertex() {
    }

    /** A copy whose restrictions are copies too. */
    public Vertex(Vertex vertex) {
        id = vertex.id;
        osmId = vertex.osmId;
        clazz = vertex.clazz;
        coord = vertex.coord;
        osmName = vertex.osmName;
        // custom and osmName are shared by reference, not duplicated.
        custom = vertex.custom;
        refCounter = vertex.refCounter;
        shared = vertex.shared;
        if (vertex.restrictions != null) {
            restrictions = new Restriction[vertex.restrictions.length];
            for (int i = 0; i < restrictions.length; i++) {
                Restriction r = vertex.restrictions[i];
                restrictions[i] = new Restriction(r.getId(), r.getClazz(), r.getFrom(), r.getTo());
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getOsmId() {
        return osmId;
    }

    public void setOsmId(long osmId) {
        this.osmId = osmId;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public long getCoord() {
        return coord;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public double getLat() {
        return GeoUtils.lat(coord);
    }

    public double getLon() {
        return GeoUtils.lon(coord);
    }

    public String getOsmName() {
        return osmName;
    }

    public void setOsmName(String osmName) {
        this.osmName = osmName;
    }

    public Var<?> getCustom() {
        return custom;
    }

    public void setCustom(Var<?> custom) {
        this.custom = custom;
    }

    public Restriction[] getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(Restriction[] restrictions) {
        this.restrictions = restrictions;
    }

    public int getRefCounter() {
        return refCounter;
    }

    public void incRefCounter() {
        refCounter++;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(id, outStream);
        VarNum.writeUnsigned(osmId, outStream);
        outStream.writeByte(clazz);
        VarNum.writeUnsigned(coord, outStream);
        outStream.writeString(osmName);
        VarTypeDesk.writeTypedVar(custom, outStream);
        VarNum.writeUnsigned(refCounter, outStream);
        // A null restrictions array is written as a count of 0.
        int n = null == restrictions ? 0 : restrictions.length;
        VarNum.writeUnsigned(n, outStream);
        for (int i = 0; i < n; i++) {
            restrictions[i].writeToStream(outStream);
        }
    }

    @Override
    public Vertex readFromStream(InStream inStream) {
        // Narrowed back to int to match the field, which was written from an int.
        id = (int) VarNum.readUnsigned(inStream);
        osmId = VarNum.readUnsigned(inStream);
        clazz = inStream.readByte();
        coord = VarNum.readUnsigned(inStream);
        osmName = inStream.readString();
        custom = VarTypeDesk.readTypedVar(inStream);
        refCounter = (int) VarNum.readUnsigned(inStream);
        int n = (int) VarNum.readUnsigned(inStream);
        // A count of 0 reads back as null, so an empty array that is written out returns as null
        // rather than empty.
        restrictions = 0 == n ? null : new Restriction[n];
        for (int i = 0; i < n; i++) {
            restrictions[i] = new Restriction().readFromStream(inStream);
        }
        shared = false;
        return this;
    }
}
