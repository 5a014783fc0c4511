/*
 * Builds a plug-in jar, runs Main on the bundled sample.osm in a separate JVM with the temporary
 * folder as its working directory, and checks the result. The log counts and the post processor's
 * marker file show that conversion and plug-in loading both ran. The segment and vertex files are
 * then read back to check that a turn restriction points at the right segment ids.
 */
package de.cm.osm2po;

import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.*;

/** Runs the program as a new user would, in its own process. */
class MainTest {

    /** A plug-in post processor: leaves a file behind. */
    public static class Marker implements PostProcessor {
        /**
         * Writes the index it was run with, so the check can tell which postp slot loaded it.
         */
        @Override
        public void run(Config config, int index) throws Exception {
            Files.writeString(new File(config.getWorkDir(), "postp.ran").toPath(), "" + index);
        }
    }

    @Test
    void convertsSampleWithPlugin(@TempDir File dir) throws Exception {
        File plugins = new File(dir, "osm2po-plugins");
        plugins.mkdir();
        // The jar holds Marker's class bytes and an osm2po.selfreg entry. Its postp.0.class line
        // is expected to register Marker from the osm2po-plugins folder.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "marker.jar")))) {
            String cls = Marker.class.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new ZipEntry(cls));
            jar.write(getClass().getClassLoader().getResourceAsStream(cls).readAllBytes());
            jar.putNextEntry(new ZipEntry("osm2po.selfreg"));
            jar.write(("postp.0.class=" + Marker.class.getName()).getBytes());
        }
        // The folder or jar that Main was loaded from becomes the child process's class path.
        File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File sample = new File(getClass().getResource("/sample.osm").toURI());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes.getPath(),
                Main.class.getName(), sample.getPath()).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        // Exit code 0 is expected, and the child's combined output serves as the failure message.
        assertEquals(0, p.waitFor(), Files.readString(new File(dir, "out.txt").toPath()));

        File work = new File(dir, "osm");
        String log = Files.readString(new File(work, "osm.log").toPath());
        // sum adds the counts from every matching log line, so the totals span all tiles.
        assertTrue(log.contains("4 of 5 ways joined into 2 tiles, 1 shared"), log);
        assertEquals(6, sum(log, " segments created"));
        assertEquals(7, sum(log, " vertices of"));
        assertEquals("0", Files.readString(new File(work, "postp.ran").toPath()));

        Map<Long, WaySegment[]> segments = new HashMap<>();
        InStream in = new InStreamDisk(new File(work, "sw_all.2po"));
        // The first byte of each .2po file is skipped before the records. Records then follow
        // until the end of the file, each read into a new object.
        in.readByte();
        while (!in.isEof()) {
            SegmentedWay way = new SegmentedWay().readFromStream(in);
            segments.put(way.getId(), way.getSegments());
        }
        in.close();
        Restriction restriction = null;
        in = new InStreamDisk(new File(work, "sv_all.2po"));
        in.readByte();
        while (!in.isEof()) {
            Vertex vertex = new Vertex().readFromStream(in);
            if (2 == vertex.getOsmId()) restriction = vertex.getRestrictions()[0];
        }
        in.close();
        // The restriction stored on the vertex with OSM id 2 is expected to lead from the first
        // segment of way 101 to the second segment of way 100.
        assertEquals((byte) 0x81, restriction.getClazz());
        assertEquals(segments.get(101L)[0].getId(), restriction.getFrom());
        assertEquals(segments.get(100L)[1].getId(), restriction.getTo());
    }

    /** @return the sum of the numbers that the log reports before the text, e.g. "6 segments created" */
    private static long sum(String log, String text) {
        long n = 0;
        for (String line : log.split("\n")) {
            int i = line.indexOf(text);
            // The number is the word just before text. For "tile 1: 6 segments created", i is 9,
            // the space before the 6 is found at 7, and substring(8, 9) gives 6. A line where text
            // starts at position 0 is skipped.
            if (i > 0) n += Long.parseLong(line.substring(line.lastIndexOf(' ', i - 1) + 1, i));
        }
        return n;
    }
}
