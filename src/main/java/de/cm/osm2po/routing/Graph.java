package de.cm.osm2po.routing;

import java.io.File;

/**
 * A routing graph file; only the file test is part of this program yet.
 */
public class Graph {

    /** @return true for a regular file whose name ends in .gph */
    public static boolean isGraphFile(File file) {
        // Only the file kind and the name are checked; the content is never read.
        return file.isFile() && file.getName().endsWith(".gph");
    }
}
