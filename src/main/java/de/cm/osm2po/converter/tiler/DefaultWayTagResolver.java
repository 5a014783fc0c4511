/*
 * Turns the tags of a map entity into routing attributes (flags, class, speed, one-way type, name)
 * using rules read from "wtr." properties. open parses the flag names, masks and
 * allow/deny/main-tag rules once into lookup tables. Each entity then takes one onTags reset, a
 * series of onTag calls that build up its state, and finally the getters, which read that state.
 * Rule keys that start with '@' refer to a regular expression that is matched against "key/value"
 * strings.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DefaultWayTagResolver implements WayTagResolver {

    private static final String PREFIX     = "wtr.";
    private static final int    PREFIX_LEN = PREFIX.length();

    private static final char CFX_PATTERN = '@';
    private static final char KV_DELIM     = '/';

    private static final String CFX_DENY   = "deny.";
    private static final String CFX_ALLOW  = "allow.";
    private static final String CFX_MAINTAG= "tag.";

    private static final String MKX_DENY  = "-";
    private static final String MKX_ALLOW = "+";
    private static final String MKX_TAG = "*";


    /**
     * Groups every rule key that refers to the same regular expression, so a single match applies
     * all of those rules.
     */
    private static class PatternEntry {

        private List<String> keyList;  // contains (prefix + names) to be able to identify their type
        private Pattern pattern;

        public PatternEntry(Pattern pattern) {
            this.keyList = new ArrayList<>(1);
            this.pattern = pattern;
        }

        public String toString() {
            return keyList + "=" + pattern;
        }

        public void addKey(String key) {
            keyList.add(key);
        }
    }

    /**
     * Maps each flag name to a single bit based on its position in flagList, for example
     * "car,bike,foot" gives car=1, bike=2, foot=4.
     */
    private Map<String, Integer> flags = new HashMap<>();

    // like "*highway.cycleway"->(level, clazz, kmh, allowMask)
    // keys contain markers (prefix);  allowMask=+key ; denyMask=-key ; mainTag=*key

    private Map<String, Object> tagDesk = new HashMap<>(); // heres the tag-meaning stored
    // Pattern keys with regex-syntax are stored here
    private List<PatternEntry> patternList = new ArrayList<>();

    // current values
    private int accessAllowedBits;
    /**
     * Allowed and denied bits are collected separately and only combined in getFlags, so a deny
     * always wins no matter which tag order set the bits.
     */
    private int accessDeniedBits;
    private int lastMainTypeLevel = Integer.MAX_VALUE; // lower level takes precedence
    private int[] finalMasks;
    private int nFinalMasks;        // number of above masks
    private int polyMask;           // if the flags of 'area' are set, a way is marked as polygon
    private boolean isRail;
    private String[] maxSpeedTags;
    private int lastMaxSpeedTagsIndex; // only maxSpeedTags after the last matched one may override its speed
    private boolean speedSetByTag;
    private boolean trustValid;

    // current (on tag)
    private String name;
    private String ref;
    private boolean isRefLeadingName; // on motorways the ref is put in front of the name
    private byte clazz;
    private int oneWay; // 1=>forward, -1=>reverse, -2 => other "yes..."/"true..." values, 2 => roundabout
    private boolean isRoundabout;
    private int kmh;
    private Var<?> custom;


    @Override
    public void open(Config config) {

        String flagList = config.getProperty(PREFIX+"flagList");
        String[] strFlags = null == flagList ? new String[0] : flagList.split(",");

        // Bit positions come from list order, so reordering flagList changes the meaning of stored
        // masks; more than 32 names would shift past the width of an int.
        for (int i=0; i < strFlags.length; i++) {
            flags.put(strFlags[i].trim(), (1 << i));
        }

        nFinalMasks = 0;

        String strFinalMask = config.getProperty(PREFIX + "finalMask");
        // Without finalMask, nFinalMasks stays 0 and isValid accepts any way whose flags are
        // non-zero.
        if (strFinalMask != null) {
            if (strFinalMask.indexOf('&') != -1) {
                throw new RuntimeException("format of finalMask has changed!\nUse '|' instead of '&' and ',' instead of '|'");
            }
            String[] masks = strFinalMask.split(",");
            nFinalMasks = masks.length;
            finalMasks = new int[nFinalMasks];
            for (int i=0; i < nFinalMasks; i++) {
                finalMasks[i] = flags2int(masks[i]);
            }
        }

        // Boolean.valueOf returns false for a missing or unrecognised value, so trustValid is only
        // enabled by "true" in any letter case.
        trustValid = Boolean.valueOf(config.getProperty(PREFIX+"trustValid"));

        String strPolyFlags = config.getProperty(PREFIX + "polyMask");
        if (strPolyFlags != null) {
            polyMask = flags2int(strPolyFlags);
        }

        String strMaxSpeedTags = config.getProperty(PREFIX+"maxSpeedTags");
        if (strMaxSpeedTags != null) {
            String[] tags = strMaxSpeedTags.split(",");
            maxSpeedTags = new String[tags.length];
            for (int i=0; i < tags.length; i++) {
                maxSpeedTags[i] = tags[i].trim();
            }
        }

        // Rule values are stored under marker-prefixed keys ("+", "-", "*") so that allow, deny
        // and main-tag rules for the same tag can share one map.
        for (String key : config) {

            if (!key.startsWith(PREFIX)) {
                continue;
            }

            String value = config.getProperty(key);
            // Empty or missing values are skipped, so such a key defines no rule at all.
            if ("".equals(value) || null == value) {
                continue;
            }

            String keyWithoutPrefix = key.substring(PREFIX_LEN);

            if (keyWithoutPrefix.startsWith(CFX_ALLOW)) {
                String mapKey = keyWithoutPrefix.substring(CFX_ALLOW.length());
                this.tagDesk.put(MKX_ALLOW+mapKey, flags2int(value));
                registerPattern(MKX_ALLOW, mapKey, config);
            }

            else if (keyWithoutPrefix.startsWith(CFX_DENY)) {
                String mapKey = keyWithoutPrefix.substring(CFX_DENY.length());
                this.tagDesk.put(MKX_DENY+mapKey, flags2int(value));
                registerPattern(MKX_DENY, mapKey, config);
            }

            else if (keyWithoutPrefix.startsWith(CFX_MAINTAG)) {
                String mapKey = keyWithoutPrefix.substring(CFX_MAINTAG.length());
                this.tagDesk.put(MKX_TAG+mapKey, mainTagParams2intArr(value));
                registerPattern(MKX_TAG, mapKey, config);
            }

            // other keys are silently ignored
        }
    }


    private void registerPattern(String keyPrefix, String key, Config config) {
        Log log = config.getLog();
        if (key.charAt(0) == CFX_PATTERN) {
            String strPattern = config.getProperty(key.substring(1));
            if (null == strPattern) {
                log.warn("Pattern for '"+key+"' not declared");
            } else {
                try {
                    Pattern pattern = Pattern.compile(strPattern);
                    PatternEntry patternEntry = null;
                    for (PatternEntry pe : patternList) {
                        if (pe.pattern.toString().equals(pattern.toString())) {
                            patternEntry = pe;
                            break;
                        }
                    }
                    if (null == patternEntry) {
                        patternEntry = new PatternEntry(pattern);
                        patternList.add(patternEntry);
                    }
                    patternEntry.addKey(keyPrefix + key);
                } catch (PatternSyntaxException pse) {
                    log.error("Wrong Pattern: '" + strPattern + "'\n" + Log.translateError(pse, 3));
                }
            }
        }
    }




    /**
     * Parameters are positional: level, clazz, kmh, then flags. Only index 3 is parsed as flag
     * names; the others must be decimal integers, otherwise Integer.valueOf throws. Fewer than
     * four values are allowed and simply apply fewer settings.
     */
    private int[] mainTagParams2intArr(String paramsCsv) {
        String[] params = paramsCsv.split(",");
        int paramsCount = params.length;
        int[] intVals = new int[paramsCount];
        for (int i=0; i < paramsCount; i++) {
            int intVal = 0;
            if (i == 3) {
                intVal = flags2int(params[i]);
            } else {
                intVal = Integer.valueOf(params[i].trim());
            }
            intVals[i] = intVal;
        }
        return intVals;
    }



    /**
     * Each "|"-separated token is a declared flag name or a number in Integer.decode syntax. For
     * example, with car=1, "car|0x8" gives 9. Any failure, including a null argument, is reported
     * as an IllegalArgumentException.
     */
    private int flags2int(String flags) {
        try {
            String[] flagsArr = flags.split("\\|");
            int flagsValue = 0;
            for (int i=0; i < flagsArr.length; i++) {
                String flag = flagsArr[i].trim();
                Integer flagListVal = this.flags.get(flag);
                int bits = null == flagListVal ? Integer.decode(flag) : flagListVal;
                flagsValue |= bits;
            }
            return flagsValue;
        } catch (Throwable t) {
            throw new IllegalArgumentException("Flag(s) '" + flags + "' not declared");
        }
    }


    /**
     * Resets only per-entity state, so it must be called before the first onTag of each entity;
     * config-derived fields such as masks and patterns stay as they are.
     */
    @Override
    public void onTags(long entityId) {

        name = null;
        ref = null;
        isRefLeadingName = false;
        clazz = 0;
        oneWay = 0;
        kmh = 0;
        isRail = false;
        isRoundabout = false;

        custom = null;

        accessDeniedBits = 0;
        accessAllowedBits = 0;
        lastMainTypeLevel = Integer.MAX_VALUE;

        lastMaxSpeedTagsIndex = 0;
        speedSetByTag = false;
    }


    @Override
    public void onTag(String key, String value) {

        // The if-chain below has no early return, so name, ref and oneway tags still go through
        // the rule lookups further down.
        if (null == key) { // a missing key is treated as empty
            key = "";
        }

        if ("name".equals(key)) {
            name = value;
        }
        else if ("ref".equals(key)) {
            ref = value;
        }
        else if ("oneway".equals(key)) {
            // Boolean.valueOf also accepts "TRUE" or "True". Values such as "yes;no" fall through
            // to the prefix check and give -2.
            if ("yes".equals(value) || "1".equals(value) || Boolean.valueOf(value)) {
                oneWay = 1;
            } else if ("-1".equals(value) || "reverse".equals(value)) {
                oneWay = -1;
            } else if (value.startsWith("yes") || value.startsWith("true")) {
                oneWay = -2;
            }
        } else if ("junction".equals(key) && "roundabout".equals(value)) {
            isRoundabout = true;
        } else if ("highway".equals(key) && "motorway".equals(value)) {
            isRefLeadingName = true;
        } else if ("railway".equals(key) && "rail".equals(value)) {
            isRail = true;
        } else if (maxSpeedTags != null) {
            // Only tags after the last matched position in maxSpeedTags are checked. With
            // "maxspeed,maxspeed:forward", a match on maxspeed sets the start to 1, so
            // maxspeed:forward can still override it. If maxspeed:forward matched first, the start
            // becomes 2 and a later maxspeed is ignored.
            for (int i=lastMaxSpeedTagsIndex; i < maxSpeedTags.length; i++) {
                if (maxSpeedTags[i].equals(key)) {
                    try {
                        String v = value.trim().toLowerCase();
                        boolean isMph = false;
                        if (v.endsWith("mph")) {
                            v = v.substring(0, v.length() - 3).trim();
                            isMph = true;
                        } else if (v.endsWith("kmh")) {
                            v = v.substring(0, v.length() - 3).trim();
                        }
                        kmh = Integer.parseInt(v);
                        if (isMph) {
                            // Converts mph to km/h and truncates, for example "30 mph" gives 30 *
                            // 1.609344 = 48.28, which becomes 48.
                            kmh = (int) (kmh * 1.609344);
                        }
                        lastMaxSpeedTagsIndex = i+1; // only tags listed later may override
                        this.speedSetByTag = true;
                        // If parsing fails, the catch leaves the index unchanged and the loop
                        // keeps scanning later entries.
                        break;
                    } catch (Exception e) {
                        /* do nothing, if value can not be parsed */
                    }
                }
            }
        }



        // An exact "key.value" rule takes precedence. The key-only rules act as a fallback only
        // when none of the three exact rules exist, for example "*highway.cycleway" before
        // "*highway".
        int[] mainParams = (int[]) this.tagDesk.get(MKX_TAG+key  + '.' + value);
        Integer allowFlags  = (Integer)this.tagDesk.get(MKX_ALLOW+key + '.' + value);
        Integer denyFlags   = (Integer)this.tagDesk.get(MKX_DENY+key  + '.' + value);

        if (mainParams == null && allowFlags == null && denyFlags == null) {
            mainParams = (int[]) this.tagDesk.get(MKX_TAG+key);
            allowFlags  = (Integer)this.tagDesk.get(MKX_ALLOW+key);
            denyFlags   = (Integer)this.tagDesk.get(MKX_DENY+key);
        }

        if (mainParams != null) {
            onMainTag(mainParams);
        }
        if (allowFlags != null) {
            this.accessAllowedBits |= allowFlags.intValue();
        }
        if (denyFlags != null) {
            this.accessDeniedBits |= denyFlags.intValue();
        }

        // additionally apply the first pattern matching "key/value"
        if (!this.patternList.isEmpty()) {
            String kv = key + KV_DELIM + value;

            // Only the first pattern in registration order that matches the whole "key/value"
            // string is applied, though all rules attached to that pattern take effect.
            for (PatternEntry pe : this.patternList) {
                if (pe.pattern.matcher(kv).matches()) {
                    for (String k : pe.keyList) {
                        Object obj = this.tagDesk.get(k);
                        if (obj != null) {
                            if (k.startsWith(MKX_ALLOW)) {
                                this.accessAllowedBits |= (Integer)obj;
                            } else if (k.startsWith(MKX_DENY)) {
                                this.accessDeniedBits |= (Integer)obj;
                            } else if (k.startsWith(MKX_TAG)) {
                                onMainTag((int[])obj);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }


    @Override
    public void onObj(String key, Object value) {
        if ("custom".equals(key) && value instanceof Var) {
            this.custom = (Var<?>)value;
        }
    }


    /**
     * A main tag with a level equal to or higher than the current best sets i to 2, so the loop
     * skips clazz and kmh but still applies its allow bits at index 3. For example, levels 1 then
     * 3 keep the class of the level-1 tag.
     */
    private void onMainTag(int[] params) {
        for (int i=0; i < params.length; i++) {
            int intVal = params[i];
            switch (i) {
            case 0: if (intVal >= lastMainTypeLevel) i = 2;
            else lastMainTypeLevel = intVal;
            break;
            case 1: if (intVal >= 1 && intVal <= 127) clazz = (byte) intVal;
            else throw new RuntimeException("Clazz must be a positive byte value between 1 and 127");
            break;
            // A speed from a maxSpeedTags entry seen earlier blocks the default here. A later one
            // overwrites kmh directly in onTag, so the explicit speed wins in either order.
            case 2: if (!speedSetByTag) kmh = intVal; // never overwrite a maxSpeed-Declaration
                break;
            case 3: this.accessAllowedBits |= intVal; // only allow bits here
                break;
            }
        }
    }


    @Override
    public String getName() {
        // Falls back to ref when there is no name; motorway ways get "ref - name".
        if (null == this.name) {
            return this.ref;
        } else if (this.ref != null && this.isRefLeadingName) {
            return this.ref + " - " + this.name;
        }
        return this.name;
    }


    @Override
    public Var<?> getCustom() {
        return this.custom;
    }


    @Override
    public int getFlags() {
        // For example, allowed 0b0111 and denied 0b0010 give 0b0101.
        return this.accessAllowedBits & (~this.accessDeniedBits);
    }



    @Override
    public byte getClazz() {
        return this.clazz;
    }


    @Override
    public int getOneWayType() {
        // A roundabout counts as one-way (2) only when no oneway tag set a value. The result is
        // written back to the field, so it persists until the next onTags.
        if (0 == this.oneWay && this.isRoundabout) {
            this.oneWay = 2;
        }
        return this.oneWay;
    }


    @Override
    public boolean isValid() {
        if (this.trustValid) {
            return true;
        } else if (0 == this.clazz) {
            return false;
        } else {
            int flags = getFlags();
            if (0 == this.nFinalMasks && flags != 0) {
                return true;
            }
            for (int i=0; i < this.nFinalMasks; i++) {
                int finalMask = this.finalMasks[i];
                // A final mask passes only if all of its bits are present. For example, mask 3
                // against flags 5 gives 3 & 5 = 1, so that mask fails.
                if ((finalMask & flags) == finalMask) {
                    return true;
                }
            }
            return false;
        }
    }


    @Override
    public int getSpeedInKmh() {
        return this.kmh;
    }


    @Override
    public boolean isRail() {
        return this.isRail;
    }


    @Override
    public boolean isPolygon() {
        // Every polyMask bit must remain after the deny bits are removed; a polyMask of 0 never
        // marks a polygon.
        return this.polyMask != 0 && (getFlags() & this.polyMask) == this.polyMask;
    }


    @Override
    public boolean isRoundabout() {
        return this.isRoundabout;
    }


    @Override
    public void onTagsComplete() {
    }


    @Override
    public void close() {
    }
}
