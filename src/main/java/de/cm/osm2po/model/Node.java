/*
 * Holds a node's id, packed coordinate, class, name, barrier flag, optional custom value and
 * relation memberships, and writes them to a stream in that order. readFromStream must read them
 * back in the same order. Memberships are not a constructor argument and are attached afterwards
 * through setMemberships.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * An OSM node with what the node tag resolver computed for it.
 */
public class Node implements Var<Node> {

    /** The node class of a railway level crossing. */
    public static final byte CLAZZ_LEVEL_CROSSING = 1;

    private long id;
    /**
     * Latitude sits in the high 32 bits and longitude in the low 32 bits, both in 1e-7 degrees, as
     * packed by GeoUtils.toCoord.
     */
    private long coord;
    private byte clazz;
    private String name;
    private boolean barrier;
    private Var<?> custom;
    /**
     * Null means no memberships; an empty array that is written out reads back as null, because a
     * count of zero yields null.
     */
    private Membership[] memberships;

    public Node() {
    }

    public Node(long id, long coord, byte clazz, String name, boolean barrier, Var<?> custom) {
        this.id = id;
        this.coord = coord;
        this.clazz = clazz;
        this.name = name;
        this.barrier = barrier;
        this.custom = custom;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCoord() {
        return coord;
    }

    public void setCoord(long coord) {
        this.coord = coord;
    }

    public byte getClazz() {
        return clazz;
    }

    public String getName() {
        return name;
    }

    public boolean isBarrier() {
        return barrier;
    }

    public boolean isLevelCrossing() {
        return CLAZZ_LEVEL_CROSSING == clazz;
    }

    public Var<?> getCustom() {
        return custom;
    }

    public Membership[] getMemberships() {
        return memberships;
    }

    public void setMemberships(Membership[] memberships) {
        this.memberships = memberships;
    }

    /** @return true if the node holds nothing but its position */
    public boolean isLatLonOnly() {
        // A membership array of any length, a name, or class 1 for a level crossing makes this
        // false.
        return 0 == clazz && null == name && !barrier && null == custom && null == memberships;
    }

    @Override
    public String toString() {
        // Decodes the packed coordinate into degrees for display.
        return "Node #" + id + " (" + GeoUtils.lat(coord) + " " + GeoUtils.lon(coord) + ")";
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(id, outStream);
        VarNum.writeUnsigned(coord, outStream);
        outStream.writeByte(clazz);
        outStream.writeString(name);
        // The barrier flag is stored as a whole byte; reading treats any non-zero byte as true.
        outStream.writeByte(barrier ? (byte) 1 : (byte) 0);
        // Written together with its type tag, so readTypedVar at the same position can rebuild it.
        VarTypeDesk.writeTypedVar(custom, outStream);
        Membership.writeArray(memberships, outStream);
    }

    @Override
    public Node readFromStream(InStream inStream) {
        id = VarNum.readUnsigned(inStream);
        coord = VarNum.readUnsigned(inStream);
        clazz = inStream.readByte();
        name = inStream.readString();
        barrier = inStream.readByte() != 0;
        custom = VarTypeDesk.readTypedVar(inStream);
        memberships = Membership.readArray(inStream);
        return this;
    }
}
