/*
 * Checks the way tag resolver that the configuration names. open builds a configuration from flag
 * names and rules and opens a fresh resolver. way feeds one way's tags between onTags and
 * onTagsComplete, and the getters are read afterwards. Flags are numbered in the order of
 * wtr.flagList, so expected values are sums, such as car plus bike plus foot giving 7.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.TestConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DefaultWayTagResolverTest {

    @TempDir
    File dir;
    private Config config;
    private WayTagResolver r;

    @AfterEach
    void tearDown() {
        config.close();
    }

    /** Opens the resolver as the Tiler does; flags car=1, bike=2, foot=4, area=8. */
    private void open(String... args) throws Exception {
        // Closes the previous configuration so that a test can reopen with other rules.
        if (config != null) config.close();
        List<String> a = new ArrayList<>(List.of("config=", "wtr.flagList=car,bike,foot,area"));
        a.addAll(List.of(args));
        config = TestConfig.create(dir, a.toArray(new String[0]));
        r = config.getWayTagResolverClass().getDeclaredConstructor().newInstance();
        r.open(config);
    }

    /** Feeds one way's "key=value" tags. */
    private WayTagResolver way(String... tags) {
        r.onTags(1);
        for (String tag : tags) {
            // The limit of 2 splits at the first '=' only, so a value may itself contain '='.
            String[] kv = tag.split("=", 2);
            r.onTag(kv[0], kv[1]);
        }
        r.onTagsComplete();
        return r;
    }

    /** @return class, km/h, flags and validity of one way */
    private String main(String... tags) {
        way(tags);
        return r.getClazz() + " " + r.getSpeedInKmh() + " " + r.getFlags() + " " + r.isValid();
    }

    @Test
    void mainTagsByLevel() throws Exception {
        open("wtr.tag.highway.primary=1,15,70,car|bike", "wtr.tag.route.ferry=2,60,20,foot");
        // The tag with the smaller first number gives class and speed in either order, here 15 and
        // 70 from primary, while the flags of both tags add up: 1 plus 2 plus 4 is 7.
        assertEquals("15 70 7 true", main("highway=primary", "route=ferry"));
        assertEquals("15 70 7 true", main("route=ferry", "highway=primary"));
        assertEquals("60 20 4 true", main("route=ferry"));
        assertEquals("0 0 0 false", main("highway=other"));
    }

    @Test
    void allowDenyKeyOnlyAndPattern() throws Exception {
        open("wtr.tag.highway.footway=1,91,5,foot", "wtr.allow.bicycle.yes=bike",
                "wtr.deny.access=car|bike|foot", "wtr.allow.access.destination=car",
                "wtr.tag.@steps=1,92,3,foot", "steps=highway/(steps|stairs)");
        // Traced: bicycle=yes adds bike to foot for 6, and access=destination gives car plus foot
        // for 5. access=private leaves no flag and an invalid way even though bicycle=yes follows
        // it. highway=stairs matches the steps pattern and takes its class 92.
        assertEquals("91 5 6 true", main("highway=footway", "bicycle=yes"));
        assertEquals("91 5 5 true", main("highway=footway", "access=destination"));
        assertEquals("91 5 0 false", main("access=private", "bicycle=yes", "highway=footway"));
        assertEquals("92 3 4 true", main("highway=stairs"));
    }

    @Test
    void maxSpeedUnitsAndTagOrder() throws Exception {
        open("wtr.maxSpeedTags=maxspeed,maxspeed:forward", "wtr.tag.highway.primary=1,15,70,car");
        // maxspeed replaces the tag speed of 70, and none keeps it. A km/h unit is read as is, and
        // 30 mph becomes 48. maxspeed:forward wins in either order.
        assertEquals(50, way("maxspeed=50", "highway=primary").getSpeedInKmh());
        assertEquals(70, way("maxspeed=none", "highway=primary").getSpeedInKmh());
        assertEquals(80, way("maxspeed=80 kmh").getSpeedInKmh());
        assertEquals(48, way("maxspeed=30 mph").getSpeedInKmh());
        assertEquals(40, way("maxspeed:forward=40", "maxspeed=50").getSpeedInKmh());
        assertEquals(40, way("maxspeed=50", "maxspeed:forward=40").getSpeedInKmh());
    }

    @Test
    void oneWayKindsAndRoundabout() throws Exception {
        open();
        StringBuilder s = new StringBuilder();
        for (String v : "yes,1,TRUE,-1,reverse,yes_unsure,no".split(",")) {
            s.append(way("oneway=" + v).getOneWayType()).append(' ');
        }
        // yes, 1 and TRUE map to 1; -1 and reverse map to -1; yes_unsure maps to -2; no maps to 0.
        assertEquals("1 1 1 -1 -1 -2 0 ", s.toString());
        assertEquals(2, way("junction=roundabout").getOneWayType());
        assertTrue(r.isRoundabout());
        // An explicit oneway=-1 overrides the roundabout value 2.
        assertEquals(-1, way("junction=roundabout", "oneway=-1").getOneWayType());
    }

    @Test
    void finalMaskAlternativesPolyMaskAndTrustValid() throws Exception {
        open("wtr.finalMask=car,bike|foot", "wtr.polyMask=foot|area", "wtr.allow.area.yes=area",
                "wtr.tag.highway.a=1,1,1,car", "wtr.tag.highway.b=1,2,1,bike",
                "wtr.tag.highway.c=1,3,1,bike|foot");
        // For finalMask, car alone passes, bike alone fails the bike|foot alternative, and bike
        // with foot passes. For polyMask, only a way with both foot and area is a polygon.
        assertTrue(way("highway=a", "area=yes").isValid());
        assertFalse(r.isPolygon());
        assertFalse(way("highway=b").isValid());
        assertTrue(way("highway=c", "area=yes").isValid());
        assertTrue(r.isPolygon());
        assertFalse(way("highway=c").isPolygon());
        open("wtr.trustValid=true");
        // With trustValid, a way with no tags at all is valid.
        assertTrue(way().isValid());
    }

    @Test
    void refBeforeNameOnMotorways() throws Exception {
        open();
        // On a motorway the ref comes first, joined to the name by " - "; elsewhere the name wins
        // and the ref is used only when there is no name.
        assertEquals("A1 - Ost", way("name=Ost", "ref=A1", "highway=motorway").getName());
        assertEquals("Ost", way("name=Ost", "ref=B1", "highway=primary").getName());
        assertEquals("B1", way("ref=B1").getName());
    }

    @Test
    void oldStyleFinalMaskRefused() {
        // A '&' in finalMask is refused with a message naming that key.
        Exception e = assertThrows(RuntimeException.class, () -> open("wtr.finalMask=car&bike"));
        assertTrue(e.getMessage().contains("finalMask"));
    }
}
