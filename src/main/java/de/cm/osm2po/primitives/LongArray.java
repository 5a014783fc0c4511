/*
 * Keeps longs in an array that starts with 16 slots and doubles when full, so each add costs
 * amortized constant time; getSize reports how many were added.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable array of longs.
 */
public class LongArray {

    private long[] values = new long[16];
    private long size;

    public void add(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, values.length * 2);
        }
        values[(int) size++] = value;
    }

    public long get(long index) {
        return values[(int) index];
    }

    public long getSize() {
        return size;
    }
}
