/*
 * Holds a way's id, nodes and memberships, plus the name, class, flags, speed, one-way type, three
 * boolean flags and custom value that the tag resolver computed. Each node is serialized in full
 * by Node.writeToStream, and the memberships follow the nodes. The three booleans share one byte.
 * readFromStream reads in exactly this order and rebuilds each Node. Memberships are not a
 * constructor argument and are attached through setMemberships.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarTypeDesk;

/**
 * An OSM way with its nodes, memberships and what the way tag resolver computed for it.
 */
public class Way implements Var<Way> {

    private long id;
    private Node[] nodes;
    private Membership[] memberships;
    private String name;
    private byte clazz;
    private int flags;
    private int kmh;
    private int oneWayType;
    private boolean rail;
    private boolean polygon;
    private boolean invalid;
    private Var<?> custom;

    public Way() {
    }

    public Way(long id, Node[] nodes, String name, byte clazz, int flags, int kmh, int oneWayType,
               boolean rail, boolean polygon, boolean invalid, Var<?> custom) {
        this.id = id;
        this.nodes = nodes;
        this.name = name;
        this.clazz = clazz;
        this.flags = flags;
        this.kmh = kmh;
        this.oneWayType = oneWayType;
        this.rail = rail;
        this.polygon = polygon;
        this.invalid = invalid;
        this.custom = custom;
    }

    public long getId() {
        return id;
    }

    public Node[] getNodes() {
        return nodes;
    }

    public void setNodes(Node[] nodes) {
        this.nodes = nodes;
    }

    public Membership[] getMemberships() {
        return memberships;
    }

    public void setMemberships(Membership[] memberships) {
        this.memberships = memberships;
    }

    public String getName() {
        return name;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFlags() {
        return flags;
    }

    public int getKmh() {
        return kmh;
    }

    public int getOneWayType() {
        return oneWayType;
    }

    public boolean isRail() {
        return rail;
    }

    public boolean isPolygon() {
        return polygon;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public Var<?> getCustom() {
        return custom;
    }

    /** @return true if a membership belongs to a route relation (class above 0) */
    public boolean isRouteMember() {
        // The membership class is a signed byte, so restriction classes with the high bit 0x80 are
        // negative and never count; for example, 0x81 reads as -127.
        if (memberships != null) {
            for (Membership membership : memberships) {
                if (membership.getClazz() > 0) return true;
            }
        }
        return false;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(id, outStream);
        outStream.writeString(name);
        outStream.writeByte(clazz);
        VarNum.writeUnsigned(flags, outStream);
        VarNum.writeUnsigned(kmh, outStream);
        VarNum.writeUnsigned(oneWayType, outStream);
        // rail is bit 1, polygon bit 2 and invalid bit 4; a rail way marked invalid writes 5.
        outStream.writeByte((byte) ((rail ? 1 : 0) | (polygon ? 2 : 0) | (invalid ? 4 : 0)));
        VarTypeDesk.writeTypedVar(custom, outStream);
        // nodes must be set before writing, since its length is written directly.
        VarNum.writeUnsigned(nodes.length, outStream);
        for (Node node : nodes) {
            node.writeToStream(outStream);
        }
        // Null memberships are written as a count of 0 and read back as null.
        Membership.writeArray(memberships, outStream);
    }

    @Override
    public Way readFromStream(InStream inStream) {
        id = VarNum.readUnsigned(inStream);
        name = inStream.readString();
        clazz = inStream.readByte();
        flags = (int) VarNum.readUnsigned(inStream);
        kmh = (int) VarNum.readUnsigned(inStream);
        oneWayType = (int) VarNum.readUnsigned(inStream);
        byte bits = inStream.readByte();
        rail = (bits & 1) != 0;
        polygon = (bits & 2) != 0;
        invalid = (bits & 4) != 0;
        custom = VarTypeDesk.readTypedVar(inStream);
        // The node count precedes the nodes, so the array is sized before each Node is read.
        nodes = new Node[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node().readFromStream(inStream);
        }
        memberships = Membership.readArray(inStream);
        return this;
    }
}
