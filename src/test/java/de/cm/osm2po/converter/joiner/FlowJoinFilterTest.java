/*
 * Checks FlowJoinFilter, which runs a chain of join filters named by prefix. open builds a
 * configuration that names FlowJoinFilter as the join filter and one Rec per prefix. Each test
 * then reads the shared CALLS list to see which filters ran and in what order. A Rec is valid only
 * if its prefix starts with 't', so the chain's result can be traced back to each prefix.
 * Reactions and jumps are set per prefix as extra arguments.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestConfig;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarBean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FlowJoinFilterTest {

    /**
     * Shared by all Rec instances and cleared on each open, so it holds the calls of one chain
     * only.
     */
    static final List<String> CALLS = new ArrayList<>();

    /** Nested filter that records its calls; valid if its prefix starts with 't'. */
    public static class Rec implements JoinFilter {
        private String pfx;

        @Override
        public void open(Config config, String prefix) {
            pfx = prefix;
        }

        @Override
        public void close() {
            CALLS.add("~" + pfx);
        }

        @Override
        public boolean validate(Way way) {
            CALLS.add(pfx);
            return pfx.startsWith("t");
        }

        @Override
        public void tiledInto(int tileId, boolean written) {
            CALLS.add(pfx + "@" + tileId);
        }
    }

    @TempDir
    File dir;
    private Config config;

    /** Opens the join filter as the Joiner does, with a Rec for each prefix. */
    private JoinFilter open(String filters, String... args) throws Exception {
        List<String> a = new ArrayList<>(List.of("config=", "joinFilter.filters=" + filters,
                "joinFilter.class=" + FlowJoinFilter.class.getName()));
        for (String p : filters.split(",")) {
            // Each prefix gets its own class key, here always Rec; arguments appended afterwards
            // may add more keys.
            a.add(p + ".joinFilter.class=" + Rec.class.getName());
        }
        a.addAll(List.of(args));
        config = TestConfig.create(dir, a.toArray(new String[0]));
        CALLS.clear();
        JoinFilter f = config.getJoinFilterClass().getDeclaredConstructor().newInstance();
        // The outer filter is opened with a null prefix; each Rec then holds its own prefix, as
        // its recorded calls show.
        f.open(config, null);
        return f;
    }

    /** @return the result for one way and the filters called */
    private String flow(String filters, String... args) throws Exception {
        JoinFilter f = open(filters, args);
        String s = f.validate(new Way()) + " " + CALLS;
        f.close();
        config.close();
        return s;
    }

    @Test
    void defaultReactionNextOnTrueExitOnFalse() throws Exception {
        assertEquals("true [t, t2]", flow("t,t2"));
        // f returns false, so t2 is never validated.
        JoinFilter f = open("t,f,t2");
        assertFalse(f.validate(new Way()));
        f.tiledInto(7, false);
        f.tiledInto(8, false);
        f.close();
        config.close();
        // tiledInto(7) is recorded only by t and f, the filters that ran, and the call for tile 8
        // records nothing. close then reaches all three filters in reverse order, t2 included.
        assertEquals(List.of("t", "f", "t@7", "f@7", "~t2", "~f", "~t"), CALLS);
    }

    @Test
    void reactionTypes() throws Exception {
        // With NEXT|NEXT on f, both f and t run and the result stays false. With NEXT|IGNORE the
        // same calls end true. EXIT on t stops before t2 with false, NEXT|TRUE on f2 stops before
        // t with true, and FALSE on t stops at once with false although t returned true.
        assertEquals("false [f, t]", flow("f,t", "f.joinFilter.reaction=NEXT|NEXT"));
        assertEquals("true [f, t]", flow("f,t", "f.joinFilter.reaction=NEXT|IGNORE"));
        assertEquals("false [f, t]", flow("f,t,t2", "f.joinFilter.reaction=NEXT|NEXT",
                "t.joinFilter.reaction=EXIT"));
        assertEquals("true [f, f2]", flow("f,f2,t", "f.joinFilter.reaction=NEXT|NEXT",
                "f2.joinFilter.reaction=NEXT|TRUE"));
        assertEquals("false [t]", flow("t,t2", "t.joinFilter.reaction=FALSE"));
    }

    @Test
    void jumpByPrefixAndByIndex() throws Exception {
        // A jump target given by prefix skips f; given as index 2 it lands on t3, the third
        // filter, so indexes count from zero.
        assertEquals("true [t, t3]", flow("t,f,t3", "t.joinFilter.reaction=NEXT:t3"));
        assertEquals("true [f, t3]", flow("f,t,t3", "f.joinFilter.reaction=NEXT|IGNORE:2"));
    }

    @Test
    void missingChainOpensEmpty() throws Exception {
        // With no joinFilter.filters key, the empty chain accepts the way, and tiledInto and close
        // must not fail.
        config = TestConfig.create(dir, "config=", "joinFilter.class=" + FlowJoinFilter.class.getName());
        JoinFilter f = config.getJoinFilterClass().getDeclaredConstructor().newInstance();
        f.open(config, null);
        assertTrue(f.validate(new Way()));
        f.tiledInto(7, true);
        f.close();
        config.close();
    }

    @Test
    void beansDeclaredOnOpenDeletedOnClose() throws Exception {
        Config.registerTypes();
        File file = new File(dir, "b.bean");
        OutStreamDisk out = new OutStreamDisk(file);
        // The bean file holds one Restriction whose to field is 3.
        new VarBean(new Restriction(5, (byte) 1, 2, 3)).writeToStream(out);
        out.close();
        String p = file.getPath();
        // Bean a is loaded through the plain key before the filter opens; b is loaded only through
        // the filter's own key.
        JoinFilter f = open("t", "loadbean.a=" + p, "joinFilter.loadbean.a=" + p,
                "joinFilter.loadbean.b=" + p);
        VarBean a = config.getBean("a");
        assertEquals(3, ((Restriction) config.getBean("b").getVars().get(0)).getTo());
        f.close();
        assertNull(config.getBean("b"));
        // Close removes only the beans the filter itself declared.
        assertSame(a, config.getBean("a")); // declared before, so not deleted
        config.close();
    }

    @Test
    void missingClassFailsOpen() throws Exception {
        Exception e = assertThrows(RuntimeException.class,
                () -> open("t,x", "x.joinFilter.class=no.such.Filter"));
        // The message must name the key that holds the missing class.
        assertTrue(e.getMessage().contains("x.joinFilter.class"));
        config.close();
    }
}
