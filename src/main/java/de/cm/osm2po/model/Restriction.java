/*
 * Records a restriction relation's id and class together with a from and a to segment id, and
 * serializes them as id, class byte, from, to. The segment ids can be replaced after construction
 * through the setters. readFromStream reads in the write order and narrows from and to back to
 * int.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A turn restriction at a via vertex, between two segments.
 */
public class Restriction implements Var<Restriction> {

    private long id;
    private byte clazz;
    private int from;
    private int to;

    public Restriction() {
    }

    /**
     * @param id    the relation
     * @param clazz the relation's class
     * @param from  segment id
     * @param to    segment id
     */
    public Restriction(long id, byte clazz, int from, int to) {
        this.id = id;
        this.clazz = clazz;
        this.from = from;
        this.to = to;
    }

    public long getId() {
        return id;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(id, outStream);
        outStream.writeByte(clazz);
        // from and to are written as unsigned variable-length numbers and cast back to int on
        // read.
        VarNum.writeUnsigned(from, outStream);
        VarNum.writeUnsigned(to, outStream);
    }

    @Override
    public Restriction readFromStream(InStream inStream) {
        id = VarNum.readUnsigned(inStream);
        clazz = inStream.readByte();
        from = (int) VarNum.readUnsigned(inStream);
        to = (int) VarNum.readUnsigned(inStream);
        return this;
    }
}
