package de.cm.osm2po.postp;

import de.cm.osm2po.Config;

/**
 * Runs after the conversion, once for each postp.&lt;index&gt;.class.
 */
public interface PostProcessor {

    /** @param index lets it read its own postp.&lt;index&gt;. settings */
    void run(Config config, int index) throws Exception;
}
