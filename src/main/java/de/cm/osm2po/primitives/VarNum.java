package de.cm.osm2po.primitives;

/**
 * Variable-length numbers, 7 bits a byte, lowest first; the high bit of a byte says
 * that another follows. All 64 bits are kept, so negative values read back equal.
 */
public final class VarNum {

    private VarNum() {}

    public static void writeUnsigned(long value, OutStream outStream) {
        // Loops while bits above the lowest 7 remain. For example, 300 writes 0xAC, then 0x02.
        while ((value & ~0x7FL) != 0) {
            outStream.writeByte((byte) ((value & 0x7F) | 0x80));
            // The unsigned shift lets negative values end the loop too. A negative long takes ten
            // bytes.
            value >>>= 7;
        }
        outStream.writeByte((byte) value);
    }

    public static long readUnsigned(InStream inStream) {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            byte b = inStream.readByte();
            value |= (long) (b & 0x7F) << shift;
            // A byte with the high bit clear is a non-negative byte, and it is the last one.
            if (b >= 0) return value;
        }
    }
}
