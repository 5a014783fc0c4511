/*
 * Checks how Config turns command-line words, config files, case suffixes, placeholders and class
 * keys into properties, files, classes and beans, and what it logs. Each test builds a Config
 * through TestConfig in the per-test temporary folder, which is also its work folder, so the log
 * file is found there. Several tests read the log through log after closing. Var type
 * registrations go into the static VarTypeDesk and so outlast the Config that made them.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.*;
import de.cm.osm2po.routing.DefaultRouter;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    /**
     * JUnit fills this with a fresh temporary folder for each test, and every Config here uses it
     * as its work folder.
     */
    @TempDir
    File tmp;

    /**
     * A Configurer that sets three keys. configurer() expects the command line to win over k, m to
     * come through, and core.version to keep the program's own version.
     */
    public static class Conf implements Configurer {
        public void configure(Props p) {
            p.setProperty("k", "conf");
            p.setProperty("m", "conf");
            p.setProperty("core.version", "conf");
        }
    }

    /** Loadable under every class key; never instantiated. */
    public abstract static class R implements WayTagResolver, NodeTagResolver, RelationTagResolver,
            GraphBuildInterceptor, JoinFilter, OsmParser, PostProcessor {
    }

    /**
     * A Var without data, registered as type 99 in varTypes().
     */
    public static class V implements Var<V> {
        public void writeToStream(OutStream out) {
        }

        public V readFromStream(InStream in) {
            return this;
        }
    }

    /**
     * Writes the text to a file of that name in the temporary folder and returns that file.
     */
    private File file(String name, String text) throws IOException {
        return Files.writeString(new File(tmp, name).toPath(), text).toFile();
    }

    /** Closes the config and returns its default log file. */
    static String log(Config c, File dir) throws IOException {
        // Closing comes first so the log file is read after the config has finished with it.
        c.close();
        return Files.readString(new File(dir, c.getPrefix() + ".log").toPath());
    }

    @Test
    void commandLineWords() throws IOException {
        // The name contains '=' but names an existing file, so it is expected among the files
        // rather than read as a key and value.
        File f = file("a=b.osm", "");
        Config c = TestConfig.create(tmp, f.getPath(), tmp.getPath(), " k = v=w ", "debug", "=x",
                "http://h/b.osm");
        assertEquals(List.of(f), c.getFiles());
        assertEquals(List.of(tmp), c.getDirs());
        // Only the first '=' splits, and key and value are trimmed. A word without '=' and the
        // word '=x' are both expected as keys with the value true, and the http word becomes the
        // source.
        assertEquals("v=w", c.getProperty("k"));
        assertEquals("true", c.getProperty("debug"));
        assertEquals("true", c.getProperty("=x"));
        assertEquals(new URL("http://h/b.osm"), c.getSourceFile());
        c.close();
    }

    @Test
    void configFile() throws IOException {
        File f = file("f.cfg", "a=f\nb=f\n");
        File g = file("g.cfg", "a=g\n");
        // Command-line values are expected to beat those from config=. With a config file given,
        // wtr.finalMask, a key of the bundled osm2po.config, is expected to be absent.
        Config c = TestConfig.create(tmp, "config=" + f, "b=cli");
        assertEquals("f", c.getProperty("a"));
        assertEquals("cli", c.getProperty("b"));
        assertNull(c.getProperty("wtr.finalMask"));
        c.close();
        // case=bike is expected to make config.bike win over config.
        c = TestConfig.create(tmp, "config=" + f, "config.bike=" + g, "case=bike");
        assertEquals("g", c.getProperty("a"));
        c.close();
        // An empty or missing config= is expected to load nothing either; the missing one also
        // logs an ERROR.
        c = TestConfig.create(tmp, "config=");
        assertNull(c.getProperty("wtr.finalMask"));
        c.close();
        c = TestConfig.create(tmp, "config=nope.cfg");
        assertNull(c.getProperty("wtr.finalMask"));
        assertTrue(log(c, tmp).contains("ERROR: config=nope.cfg not found"));
    }

    @Test
    void placeholders() throws IOException {
        // ${config.path} is the config file's folder and ${prefix} comes from the command line.
        // Keys are resolved too, so ${prefix}.k becomes p.k. Its value ${u} expands to u's text,
        // and the unknown ${nope} is kept as written.
        File f = file("f.cfg", "out=${config.path}/${prefix}.x\n${prefix}.k=${u}\nu=${nope}\n");
        Config c = TestConfig.create(tmp, "config=" + f, "prefix=p");
        assertEquals(tmp + "/p.x", c.getProperty("out"));
        assertEquals("${config.path}/${prefix}.x", c.getRawProperty("out"));
        assertEquals("${nope}", c.getProperty("p.k"));
        c.close();
    }

    @Test
    void cases() {
        // case is split at '-' and trimmed into a and b. K has both suffixes and is expected to
        // give 2, the value for b. L has only a and gives 1. M.c matches no case, so plain M gives
        // 0.
        Config c = TestConfig.create(tmp, "case= a - b", "K.a=1", "K.b=2", "L.a=1", "M=0", "M.c=3");
        assertEquals(List.of("2", "1", "0"), List.of(c.getProperty("K"), c.getProperty("L"), c.getProperty("M")));
        c.close();
        // With no case given, the .default suffix is expected to supply K.
        c = TestConfig.create(tmp, "K.default=d");
        assertEquals("d", c.getProperty("K"));
        c.close();
    }

    @Test
    void configurer() {
        Config c = TestConfig.create(tmp, "configurer.class=" + Conf.class.getName(), "k=cli");
        assertEquals("cli", c.getProperty("k"));
        assertEquals("conf", c.getProperty("m"));
        assertEquals(Version.getVersion(), c.getProperty("core.version"));
        c.close();
    }

    @Test
    void deprecatedKeys() throws IOException {
        // Three warnings are expected, for tileSize, wayTagResolver and log.12.writer.
        // log.a.writer and tileSizes produce none, which the four pieces after splitting confirm.
        String log = log(TestConfig.create(tmp, "tileSize=1", "wayTagResolver=x", "log.12.writer=y",
                "log.a.writer=z", "tileSizes=2"), tmp);
        assertTrue(log.contains("WARN: Parameter 'tileSize' not used anymore"));
        assertTrue(log.contains("WARN: Parameter 'wayTagResolver' replaced by 'wayTagResolver.class'"));
        assertTrue(log.contains("WARN: Parameter 'log.12.writer' replaced by 'log.X.class'"));
        assertEquals(4, log.split("Parameter '").length);
    }

    @Test
    void filesAndSource() throws IOException {
        File a = file("a.osm", ""), b = file("b.osm", "");
        // A leading * names the folder that the following names resolve against. Without file=,
        // the first existing entry, a.osm, is expected as the source and is left out of getFiles.
        // no.osm and no only produce warnings.
        Config c = TestConfig.create(tmp, "files=*" + tmp + ", a.osm,b.osm, no.osm",
                "dirs=* " + tmp.getParent() + ", " + tmp.getName() + ",no");
        assertEquals(a.toURI().toURL(), c.getSourceFile());
        assertEquals(List.of(b), c.getFiles());
        assertEquals(List.of(tmp), c.getDirs());
        String log = log(c, tmp);
        assertTrue(log.contains("WARN: " + new File(tmp, "no.osm") + " not found"));
        assertTrue(log.contains("WARN: " + new File(tmp.getParent(), "no") + " not found"));
        // With an explicit file=, b is the source and both command-line files stay in getFiles.
        c = TestConfig.create(tmp, a.getPath(), b.getPath(), "file=" + b);
        assertEquals(b.toURI().toURL(), c.getSourceFile());
        assertEquals(List.of(a, b), c.getFiles());
        c.close();
    }

    @Test
    void classes() throws IOException {
        String r = R.class.getName();
        // R fills every single-class key. postp and router keys with an unknown class are dropped,
        // and postp indexes come back in ascending order, negatives included.
        Config c = TestConfig.create(tmp, "wayTagResolver.class=" + r, "nodeTagResolver.class=" + r,
                "relationTagResolver.class=" + r, "graph.build.interceptor.class=" + r, "joinFilter.class=" + r,
                "postp.5.class=" + r, "postp.-2.class=" + r, "postp.0.class=" + r, "postp.7.class=no.Such",
                "router.3.class=" + r, "router.4.class=no.Such", "osmParser.PBF=" + r, "osmParser.x=no.Such");
        assertEquals(List.of(R.class, R.class, R.class, R.class, R.class), List.of(c.getWayTagResolverClass(),
                c.getNodeTagResolverClass(), c.getRelationTagResolverClass(), c.getGraphBuildInterceptorClass(),
                c.getJoinFilterClass()));
        assertEquals(List.of(-2, 0, 5), List.copyOf(c.getPostProcessorClassMap().keySet()));
        // Router 0 is DefaultRouter unless replaced, and router 4 is dropped.
        assertEquals(Map.of(0, DefaultRouter.class, 3, R.class), c.getRouterClasses());
        // osmParser.PBF is expected to match the lowercase .pbf extension. Other extensions, .o5m
        // included, fall back to OsmXmlParser.
        assertEquals(R.class, c.getOsmParserClass("a.pbf"));
        assertEquals(OsmXmlParser.class, c.getOsmParserClass("a.osm"));
        assertEquals(OsmXmlParser.class, c.getOsmParserClass("a.o5m"));
        // Four pieces mean three 'no.Such not found' messages, one each for postp.7, router.4 and
        // osmParser.x.
        assertEquals(4, log(c, tmp).split("no.Such not found").length);
    }

    @Test
    void varTypes() throws IOException {
        // Only the Var class registers. String is no Var and no.Such cannot be loaded, giving two
        // ERROR lines.
        Config c = TestConfig.create(tmp, "varType.99=" + V.class.getName(), "varType.98=java.lang.String",
                "varType.97=no.Such");
        assertEquals(99, VarTypeDesk.typeIdOf(V.class));
        assertEquals(3, log(c, tmp).split("ERROR: ").length);
    }

    @Test
    void loadBeans() throws IOException {
        File f = new File(tmp, "a.bean");
        // a.bean holds an empty VarBean, written as a single zero count byte.
        OutStream out = new OutStreamDisk(f);
        new VarBean().writeToStream(out);
        out.close();
        // e.bean is empty, yet under type -11 it is expected to give a bean holding a LatLon.
        File e = file("e.bean", "");
        // loadbean.a.-11 reuses the name a and is expected to be rejected with a log line.
        // loadbean.c points at a missing file, so getBean is expected to return null.
        Config c = TestConfig.create(tmp, "loadbean.a=" + f, "loadbean.a.-11=" + e, "loadbean.b.-11=" + e,
                "loadbean.c=" + tmp + "/no");
        VarBean a = c.getBean("a"), b = c.getBean("b");
        assertTrue(a.getVars().isEmpty());
        assertInstanceOf(LatLon.class, b.getVars().get(0));
        assertNull(c.getBean("c"));
        assertTrue(log(c, tmp).contains("Bean 'a' already exists"));
        // After close, b's var list is expected to be empty.
        assertTrue(b.getVars().isEmpty());
    }

    @Test
    void findGraphFile() throws IOException {
        File g = file("g.gph", ""), h = file("h.gph", ""), a = file("a.osm", "");
        // The first .gph among the given files is expected, and .osm files are skipped. With no
        // graph file the result is null and an ERROR is logged. Once osm.gph exists in the work
        // folder, it is found.
        Config c = TestConfig.create(tmp, g.getPath(), h.getPath());
        assertEquals(g, c.findGraphFile());
        c.close();
        c = TestConfig.create(tmp, a.getPath(), a.getPath(), h.getPath());
        assertEquals(h, c.findGraphFile());
        c.close();
        c = TestConfig.create(tmp, a.getPath());
        assertNull(c.findGraphFile());
        assertEquals(file("osm.gph", ""), c.findGraphFile());
        assertTrue(log(c, tmp).contains("ERROR: Graphfile not found"));
    }

    @Test
    void classpathUrl() throws IOException {
        // classpath: URLs are expected to load resources. deprecated.properties maps
        // wayTagResolver to the text wayTagResolver.class, config.path stays unset for a classpath
        // config, and the source URL opens onto the bundled osm2po.config.
        Config c = TestConfig.create(tmp, "config=classpath:de/cm/osm2po/deprecated.properties",
                "file=classpath:de/cm/osm2po/osm2po.config");
        assertEquals("wayTagResolver.class", c.getProperty("wayTagResolver"));
        assertNull(c.getProperty("config.path"));
        try (InputStream in = c.getSourceFile().openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("wtr.finalMask"));
        }
        // A classpath: URL for a resource that doesn't exist is expected to fail on opening with
        // IOException.
        assertThrows(IOException.class, () -> new URL("classpath:nope").openStream());
        c.close();
    }
}
