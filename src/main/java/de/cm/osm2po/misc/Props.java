package de.cm.osm2po.misc;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties whose values may refer to other properties as ${name}.
 */
public class Props extends java.util.Properties implements Iterable<String> {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

    /** @return the keys in ascending order */
    @Override
    public Iterator<String> iterator() {
        // A sorted copy of the names, including defaults, so changes made during iteration do not
        // affect it.
        return new TreeSet<>(stringPropertyNames()).iterator();
    }

    /** @return the value with each ${name} replaced; unknown names stay as written */
    @Override
    public String getProperty(String key) {
        return resolve(super.getProperty(key));
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // The default is returned only when the key is absent, and it is not resolved.
        return null == value ? defaultValue : value;
    }

    /** @return the value as stored */
    public String getRawProperty(String key) {
        return super.getProperty(key);
    }

    private String resolve(String value) {
        if (null == value || value.indexOf("${") < 0) return value;
        Matcher m = REF.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Resolved recursively, so a referenced value may hold references itself. For example,
            // a=x and b=${a}/y give b as x/y.
            String ref = getProperty(m.group(1));
            // Quoted so that $ and \ in a value are taken literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(null == ref ? m.group() : ref));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** @return a copy whose keys have their ${name} replaced */
    public Props expandKeys() {
        Props props = new Props();
        for (String key : this) {
            // Values stay raw and resolve later against the copy. If two keys resolve alike, the
            // last in sorted order wins.
            props.setProperty(resolve(key), getRawProperty(key));
        }
        return props;
    }

    /**
     * @param cases applied in this order
     * @return a copy in which every key K.case is also copied onto K
     */
    public Props copyCase(String[] cases) {
        Props props = new Props();
        props.putAll(this);
        for (String c : cases) {
            String suffix = "." + c;
            // Reads this, not the copy, so each case sees the original keys. With cases a and b,
            // x.a=1 and x.b=2 give x=2.
            for (Map.Entry<Object, Object> entry : entrySet()) {
                String key = (String) entry.getKey();
                if (key.endsWith(suffix) && key.length() > suffix.length()) {
                    props.put(key.substring(0, key.length() - suffix.length()), entry.getValue());
                }
            }
        }
        return props;
    }
}
