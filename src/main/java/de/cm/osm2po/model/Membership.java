package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * The part a node or way plays in a relation.
 */
public class Membership implements Var<Membership> {

    private long id;
    private byte role;
    private byte clazz;

    public Membership() {
    }

    /**
     * @param id    the relation
     * @param role  1 from, 2 to, 3 via, 0 any other
     * @param clazz the relation's class; restrictions have the high nibble 0x80
     */
    public Membership(long id, byte role, byte clazz) {
        this.id = id;
        this.role = role;
        this.clazz = clazz;
    }

    public long getId() {
        return id;
    }

    public byte getRole() {
        return role;
    }

    public byte getClazz() {
        return clazz;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Field order must match readFromStream; role and clazz take one byte each.
        VarNum.writeUnsigned(id, outStream);
        outStream.writeByte(role);
        outStream.writeByte(clazz);
    }

    @Override
    public Membership readFromStream(InStream inStream) {
        id = VarNum.readUnsigned(inStream);
        role = inStream.readByte();
        clazz = inStream.readByte();
        return this;
    }

    /** Writes the count (0 for null), then each membership. */
    static void writeArray(Membership[] memberships, OutStream outStream) {
        // Null is written like an empty array, as count 0.
        int n = null == memberships ? 0 : memberships.length;
        VarNum.writeUnsigned(n, outStream);
        for (int i = 0; i < n; i++) {
            memberships[i].writeToStream(outStream);
        }
    }

    /** @return what writeArray wrote; null for none */
    static Membership[] readArray(InStream inStream) {
        int n = (int) VarNum.readUnsigned(inStream);
        // An empty array also comes back as null, so readers treat null and empty alike.
        if (0 == n) return null;
        Membership[] memberships = new Membership[n];
        for (int i = 0; i < n; i++) {
            memberships[i] = new Membership().readFromStream(inStream);
        }
        return memberships;
    }
}
