/*
 * Keeps ints in an array that starts with 16 slots and doubles when full, so each add costs
 * amortized constant time.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Growable array of ints.
 */
public class IntArray {

    private int[] values = new int[16];
    private long size;

    public void add(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, values.length * 2);
        }
        values[(int) size++] = value;
    }

    public int get(long index) {
        return values[(int) index];
    }
}
