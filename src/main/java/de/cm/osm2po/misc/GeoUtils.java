package de.cm.osm2po.misc;

/**
 * A coordinate is one long: latitude (high half) and longitude (low half) in 1e-7 degrees.
 */
public final class GeoUtils {

    private GeoUtils() {}

    public static long toCoord(double lat, double lon) {
        // Longitude is masked so that a negative value leaves the latitude half unchanged.
        return ((long) Math.round(lat * 1e7) << 32) | (Math.round(lon * 1e7) & 0xFFFFFFFFL);
    }

    public static double lat(long coord) {
        return (int) (coord >> 32) / 1e7;
    }

    public static double lon(long coord) {
        return (int) coord / 1e7;
    }

    /**
     * @return the 31 highest bits of latitude and longitude (shifted to positive), interleaved,
     * so that near points mostly get near keys
     */
    public static long calcQuadTile(long coord) {
        // After shifting, latitude spans 0..1.8e9 and fits 31 bits. Longitude spans 0..3.6e9 and
        // is halved to fit, losing its lowest bit.
        long lat = ((int) (coord >> 32) + 900_000_000L) & 0x7FFFFFFFL;
        long lon = ((int) coord + 1_800_000_000L) >>> 1;
        long q = 0L;
        for (int i = 30; i >= 0; i--) {
            // The latitude bit goes above the longitude bit, for 31 pairs, so keys use 62 bits.
            q = (q << 2) | (((lat >>> i) & 1) << 1) | ((lon >>> i) & 1);
        }
        return q;
    }
}
