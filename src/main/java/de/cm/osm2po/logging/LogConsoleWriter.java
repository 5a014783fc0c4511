/*
 * Prints log lines to standard output or standard error, or drops them, as chosen in open; write
 * keeps only lines at or below the level read there.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.PrintStream;

/**
 * log.N.level (default progress), log.N.to = out (default), err or null (quiet).
 */
public class LogConsoleWriter implements LogWriter {

    private int level;
    private PrintStream out;

    @Override
    public LogWriter open(Config config, int index) {
        level = Log.translateLogLevel(config.getProperty("log." + index + ".level", "progress"));
        String to = config.getProperty("log." + index + ".to", "out").trim();
        // Any value other than "err" or "null" selects standard output; with "null" the stream
        // stays null, and write and close then do nothing.
        out = "err".equals(to) ? System.err : "null".equals(to) ? null : System.out;
        return this;
    }

    @Override
    public void write(int level, String line) {
        if (out != null && level <= this.level) out.println(line);
    }

    @Override
    public void close() {
        if (out != null) out.flush();
    }
}
