/*
 * Checks where Config sends log messages: given numbered log slots with their own levels, it
 * asserts which messages reach the console and which reach each file, including messages logged
 * before a slot is set up.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestConfig;
import java.io.*;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LogTest {

    @TempDir
    File tmp;

    private String read(String name) throws IOException {
        return Files.readString(new File(tmp, name).toPath());
    }

    @Test
    void defaultConsoleAndFileWriters() throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if Config fails.
        System.setOut(new PrintStream(buf, true));
        try {
            // Slot 0 at warn goes to the console and slot 1 at info goes to the file named from
            // prefix p; tileSize=1 provokes a warning.
            new Config(new String[] {"workDir=" + tmp, "prefix=p", "log.0.level=warn", "log.1.level=info",
                    "tileSize=1"}).close();
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("WARN: Parameter 'tileSize'"));
        assertFalse(buf.toString().contains("INFO"));
        String log = read("p.log");
        assertTrue(log.contains("INFO: Config closed"));
        assertFalse(log.contains("Closing Config"));
    }

    @Test
    void configuredSlotsGetStashedMessages() throws IOException {
        String w = LogFileWriter.class.getName();
        // Slot 2 has an empty class and is disabled. Slots 3 and 4 write a.log at info and b.log
        // at error. Slot 5 names a class that does not exist.
        Config c = TestConfig.create(tmp, "log.level=info", "log.2.class=", "log.3.class=" + w,
                "log.3.file=" + tmp + "/a.log", "log.4.class=" + w, "log.4.file=" + tmp + "/b.log",
                "log.4.level=error", "log.5.class=no.Such");
        c.getLog().debug("d");
        c.close();
        String a = read("a.log"), b = read("b.log");
        // Reading Configuration is logged before slot 3 exists and must still reach it.
        assertTrue(a.contains("INFO: Reading Configuration"));
        assertTrue(a.contains("WARN: log.2.class disabled"));
        assertFalse(a.contains("DEBUG"));
        assertTrue(b.contains("FATAL: java.lang.ClassNotFoundException: no.Such"));
        assertFalse(b.contains("WARN"));
        // The test expects no osm.log in the work directory.
        assertFalse(new File(tmp, "osm.log").exists());
    }
}
