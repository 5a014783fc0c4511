/*
 * Keeps only the type, restriction and route tags of the current relation and turns them into a
 * class byte in getClazz. The route list is read from rtr.routes in open and kept across
 * relations.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * type=restriction gives 0x80 | kind (no_left_turn 1 .. only_straight_on 7); type=route with a
 * route listed in rtr.routes gives its position in that list, counted from 1; anything else 0.
 */
public class DefaultRelationTagResolver implements RelationTagResolver {

    private static final List<String> RESTRICTIONS = Arrays.asList("no_left_turn", "no_right_turn",
            "no_straight_on", "no_u_turn", "only_left_turn", "only_right_turn", "only_straight_on");

    private final List<String> routes = new ArrayList<>();
    private String type, restriction, route;

    @Override
    public void open(Config config) {
        // Entries are trimmed and empty ones are skipped, so "bus, tram," yields bus and tram.
        for (String r : config.getProperty("rtr.routes", "").split(",")) {
            if (!r.trim().isEmpty()) routes.add(r.trim());
        }
    }

    @Override
    public void onTags(long entityId) {
        type = restriction = route = null;
    }

    @Override
    public void onTag(String key, String value) {
        if ("type".equals(key)) {
            type = value;
        } else if ("restriction".equals(key)) {
            restriction = value;
        } else if ("route".equals(key)) {
            route = value;
        }
    }

    @Override
    public byte getClazz() {
        if ("restriction".equals(type)) {
            int kind = RESTRICTIONS.indexOf(restriction) + 1;
            // only_left_turn has index 4, so kind is 5 and the class is 0x85. An unknown or
            // missing restriction gives indexOf -1, kind 0, and class 0.
            return 0 == kind ? 0 : (byte) (0x80 | kind);
        }
        // A route missing from the list likewise gives -1 + 1 = 0, so that relation is not kept.
        return "route".equals(type) ? (byte) (routes.indexOf(route) + 1) : 0;
    }

    @Override
    public void close() {
    }
}
