/*
 * Node tag resolver: onTags resets the name, class and barrier flag, then each onTag may set one
 * of them, and the getters report the result for the current node. Unknown keys are ignored, and
 * no custom value is produced.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.primitives.Var;

/**
 * name; barrier (any value but no) makes a barrier; railway=level_crossing a level crossing.
 */
public class DefaultNodeTagResolver implements NodeTagResolver {

    private String name;
    private byte clazz;
    private boolean barrier;

    @Override
    public void open(Config config) {
    }

    @Override
    public void onTags(long entityId) {
        name = null;
        clazz = 0;
        barrier = false;
    }

    @Override
    public void onTag(String key, String value) {
        if ("name".equals(key)) {
            name = value;
        } else if ("barrier".equals(key)) {
            // The last barrier tag wins, so a later barrier=no clears an earlier barrier.
            barrier = !"no".equals(value);
        } else if ("railway".equals(key) && "level_crossing".equals(value)) {
            clazz = Node.CLAZZ_LEVEL_CROSSING;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte getClazz() {
        return clazz;
    }

    @Override
    public boolean isBarrier() {
        return barrier;
    }

    @Override
    public Var<?> getCustom() {
        return null;
    }

    @Override
    public void close() {
    }
}
