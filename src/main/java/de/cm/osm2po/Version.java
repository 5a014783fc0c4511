/*
 * Holds the fixed identity strings of the build (name, version, licence and creation stamp),
 * exposed through static getters; the private constructor keeps the class from being instantiated.
 */
package de.cm.osm2po;

public class Version {
    private static final String __name__ = "osm2po-core";
    private static final String __version__ = "5.3.1";
    private static final String __licence__ = "free";
    private static final String __created__ = "202011042131";

    private Version() {}

    public static String getVersion() {
        return __version__;
    }

    public static String getName() {
        return __name__;
    }

    public static String getLicence() {
        return __licence__;
    }

    public static String getCreated() {
        return __created__;
    }
}
