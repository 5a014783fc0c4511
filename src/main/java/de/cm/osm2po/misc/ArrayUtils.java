/*
 * Provides a static helper that joins two string arrays into a new array and treats a null input
 * as empty.
 */
package de.cm.osm2po.misc;

public final class ArrayUtils {

    /**
     * Private, so the class is never instantiated.
     */
    private ArrayUtils() {}

    /** @return a followed by b; either may be null */
    public static String[] stringArrayConcat(String[] a, String[] b) {
        if (null == a) a = new String[0];
        if (null == b) b = new String[0];
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
