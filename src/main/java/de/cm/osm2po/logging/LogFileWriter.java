/*
 * Appends log lines as UTF-8 to a file chosen in open, keeping only lines whose level is at or
 * below the configured one. open must run before write or close, since it creates the writer they
 * both use.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Appends to log.N.file (default &lt;workDir&gt;/&lt;prefix&gt;.log) up to log.N.level (default debug).
 */
public class LogFileWriter implements LogWriter {

    private int level;
    private PrintWriter out;

    @Override
    public LogWriter open(Config config, int index) {
        level = Log.translateLogLevel(config.getProperty("log." + index + ".level", "debug"));
        String defaultFile = new File(config.getWorkDir(), config.getPrefix() + ".log").getPath();
        File file = new File(config.getProperty("log." + index + ".file", defaultFile));
        try {
            // The true flag appends to an existing file instead of truncating it.
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rethrown unchecked because the interface's open declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public void write(int level, String line) {
        if (level <= this.level) {
            out.println(line);
            // Flushing after every line puts it in the file at once instead of holding it until
            // close.
            out.flush();
        }
    }

    @Override
    public void close() {
        out.close();
    }
}
