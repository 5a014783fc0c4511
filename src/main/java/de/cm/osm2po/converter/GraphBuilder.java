package de.cm.osm2po.converter;

import de.cm.osm2po.Config;

import java.io.File;

/**
 * Builds the routing graph; only the name of its file is part of this program yet.
 */
public class GraphBuilder {

    /** @return &lt;workDir&gt;/&lt;prefix&gt;.gph */
    public static File GRAPH_FILE(Config config) {
        // For example, work dir out and prefix de give out/de.gph.
        return new File(config.getWorkDir(), config.getPrefix() + ".gph");
    }
}
