package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * A target of log lines. Reads its own settings under "log.&lt;index&gt;.".
 */
public interface LogWriter {

    /** @return this */
    LogWriter open(Config config, int index);

    /** Writes the line if the level passes this writer's own level. */
    void write(int level, String line);

    /**
     * Log.closeAllWriters calls this, then drops the writer.
     */
    void close();
}
