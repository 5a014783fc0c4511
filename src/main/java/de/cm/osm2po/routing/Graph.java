package de.cm.osm2po.routing;

import java.io.File;

public class Graph {

    /** @return true for a regular file whose name ends in .gph */
    public static boolean isGraphFile(File file) {
        return file.isFile() && file.getName().endsWith(".gph");
    }
}
