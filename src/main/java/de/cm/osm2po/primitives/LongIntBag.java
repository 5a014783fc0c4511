/*
 * Collects long keys with int values in two parallel arrays, sorts the pairs together by key, and
 * hands out the values in that order as an IntArray.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;

/**
 * Pairs of a long key and an int value, sortable by key.
 */
public class LongIntBag {

    /**
     * keys and values always grow together, so index i pairs keys[i] with values[i].
     */
    private long[] keys = new long[16];
    private int[] values = new int[16];
    private int size;

    public void add(long key, int value) {
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size++] = value;
    }

    /** Stable merge sort of the pairs by ascending key. */
    public void sort() {
        mergeSort(0, size, new long[size], new int[size]);
    }

    private void mergeSort(int from, int to, long[] tmpKeys, int[] tmpValues) {
        if (to - from < 2) return;
        // The unsigned shift halves the sum correctly even when from + to exceeds
        // Integer.MAX_VALUE.
        int mid = (from + to) >>> 1;
        mergeSort(from, mid, tmpKeys, tmpValues);
        mergeSort(mid, to, tmpKeys, tmpValues);
        int i = from, j = mid, k = from;
        while (k < to) {
            // Taking the left element on equal keys keeps the sort stable: keys 5, 3, 5 with
            // values 10, 20, 30 end as 3, 5, 5 with 20, 10, 30.
            boolean left = j >= to || (i < mid && keys[i] <= keys[j]);
            int src = left ? i++ : j++;
            tmpKeys[k] = keys[src];
            tmpValues[k++] = values[src];
        }
        // The merged run is copied back into place so that the enclosing call merges sorted
        // halves. The scratch arrays are shared by all levels of the recursion.
        System.arraycopy(tmpKeys, from, keys, from, to - from);
        System.arraycopy(tmpValues, from, values, from, to - from);
    }

    /** @return the values in key order once sorted */
    public IntArray getValues() {
        IntArray intArray = new IntArray();
        for (int i = 0; i < size; i++) {
            intArray.add(values[i]);
        }
        return intArray;
    }

    public long getSize() {
        return size;
    }

    public void clear() {
        // Clearing drops the grown arrays and starts again at 16 slots.
        keys = new long[16];
        values = new int[16];
        size = 0;
    }
}
