package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JoinFilter which runs a configurable flow of nested JoinFilters.
 *
 * The FlowJoinFilter uses the following entries from a .properties file
 * (all prefixed with the given prefix, if any):
 *
 * joinFilter.filters=filterchain
 * joinFilter.loadbean.*=...            beans which are declared on open and deleted on close
 *
 * Where 'filterchain' is a comma separated list of prefixes, one for each nested filter.
 *
 * For each filter prefix {PFX} in 'filterchain':
 *
 * {PFX}.joinFilter.class=A.B.C             Create an instance of A.B.C for this processing step.
 * {PFX}.joinFilter.reaction=T|F            Reaction on a 'true' (T) and a 'false' (F) result.
 *
 * The reaction-property is optional. The default value is NEXT|EXIT.
 * Each reaction is written as TYPE or TYPE:next, where 'next' is a filter prefix
 * or the index of a filter in the chain. Without 'next' the following filter is used.
 *
 * Reaction types:
 * NEXT   => The result is kept and the 'next' filter is called.
 * IGNORE => The result is treated as valid and the 'next' filter is called.
 * EXIT   => The chain stops and the combined result of all called filters is returned.
 * TRUE   => The chain stops and 'true' is returned.
 * FALSE  => The chain stops and 'false' is returned.
 */
public class FlowJoinFilter implements JoinFilter {

    private String PROP_FILTERS = "joinFilter.filters";
    private String PROP_BEAN    = "joinFilter.loadbean";

    private static final String PROP_REACTION = "reaction";

    private Config config;
    private Log    log;

    private enum ReactionType {
        NEXT, IGNORE, EXIT, TRUE, FALSE
    }

    private static final class Reaction {

        private final ReactionType type;
        private final String       next;

        public Reaction(String typeAndNext, String defaultNext) {

            // "TYPE:next" splits at the colon; with no colon the default next key is used. An
            // unknown TYPE throws from valueOf.
            String[] tan = typeAndNext.split("\\:");

            type = ReactionType.valueOf(tan[0].trim().toUpperCase());
            next = tan.length > 1 ? tan[1].trim() : defaultNext;
        }

        @Override
        public String toString() {
            return type + ":" + next;
        }

    }

    private static final class Filter {

        private final JoinFilter joinFilter;
        private final Reaction   trueReaction;
        private final Reaction   falseReaction;
        private boolean called;

        private Filter(JoinFilter joinFilter,
                       Reaction trueReaction,
                       Reaction falseReaction) {
            this.joinFilter = joinFilter;
            this.trueReaction = trueReaction;
            this.falseReaction = falseReaction;
        }

        public String toString() {
            return joinFilter.getClass().getSimpleName() + " [" + trueReaction + "|" + falseReaction + "]";
        }
    }

    private Map<String, Filter> filterMap = new HashMap<String, Filter>();
    private Filter[] filters = new Filter[256];
    private List<String> loadedBeanList;

    @Override
    public void open(Config config, String prefix) {

        log = config.getLog();
        log.debug("Opening " + getClass().getSimpleName());
        loadedBeanList = new ArrayList<>();
        this.config = config;

        if (prefix != null) {
            // Prefixing rewrites the instance fields, so calling open twice with a prefix would
            // prefix them twice.
            PROP_FILTERS = prefix + "." + PROP_FILTERS;
            PROP_BEAN = prefix + "." + PROP_BEAN;
        }

        // Declare Beans first
        Map<String, VarBean> beans = config.loadBeans(PROP_BEAN + ".");
        if (!beans.isEmpty()) {
            for (Map.Entry<String, VarBean> entry : beans.entrySet()) {
                // Beans already present are left in place and not recorded, so close only deletes
                // beans this filter added.
                if (config.putBean(entry.getKey(), entry.getValue())) {
                    loadedBeanList.add(entry.getKey());
                } else {
                    log.warn(getClass().getSimpleName() + ": Bean '" + entry.getKey() + "' already loaded");
                }
            }
        }

        String strFilterPrefixes = config.getProperty(PROP_FILTERS);

        if (null == strFilterPrefixes) {
            log.error("Missing Property: '" + PROP_FILTERS + "'");
            filters = new Filter[0];
        } else {

            String[] filterPrefixes = strFilterPrefixes.split(",");
            int nFilters = 0;

            for (int i=0; i < filterPrefixes.length; i++) {

                String filterPrefix = filterPrefixes[i].trim();

                String classKey = filterPrefix + "." + "joinFilter." + "class";
                String className = config.getProperty(classKey);

                try {

                    JoinFilter joinFilter = (JoinFilter) Config.loadClass(className)
                            .getDeclaredConstructor().newInstance();

                    log.info("Opening '" + filterPrefix + "' for " + joinFilter.getClass().getSimpleName());

                    joinFilter.open(config, filterPrefix);

                    // An extra "|EXIT" is appended so a reaction with only a true part still has a
                    // false part; "NEXT" alone becomes NEXT and EXIT.
                    String[] reactions = (config.getProperty(filterPrefix + "." + "joinFilter." + PROP_REACTION, "NEXT|EXIT") +
                            '|' + "EXIT").split("\\|");

                    String thisKey = String.valueOf(i);
                    String nextKey = String.valueOf(i+1);

                    // Without an explicit target both reactions default to index i+1, the filter
                    // that follows in the chain.
                    Reaction trueReaction = new Reaction(reactions[0], nextKey);
                    Reaction falseReaction = new Reaction(reactions[1], nextKey);

                    Filter filter = new Filter(joinFilter, trueReaction, falseReaction);
                    filterMap.put(filterPrefix, filter);
                    // The index key lets reactions name a filter by its position; a filter prefix
                    // that is itself a number would clash with these keys.
                    filterMap.put(thisKey, filter); // put under number as well, for private use only
                    // The fixed array of 256 allows at most 256 filters; more would overflow it
                    // and abort opening.
                    filters[nFilters++] = filter;

                } catch (Exception e) {
                    // Any failure, including a missing class property, a bad reaction type or a
                    // too-short reaction split, aborts the whole open.
                    throw new RuntimeException("Could not create '" + classKey + "' " + className);
                }
            }
            // Trims the array to the filters actually created, so close and tiledInto see only
            // real entries.
            filters = Arrays.copyOf(filters, nFilters);
        }
    }

    @Override
    public void close() {
        for (String bean : loadedBeanList) {
            config.deleteBean(bean);
        }
        // Closed in reverse order of opening, after this filter's own beans are removed.
        for (int i=filters.length-1; i >= 0; i--) {
            filters[i].joinFilter.close();
        }
    }

    @Override
    public boolean validate(Way way) {

        boolean allValid = true;

        // The walk always starts at the first configured filter; an empty chain yields true.
        Filter filter = 0 == filters.length ? null : filters[0];
        while (filter != null) {
            boolean valid = filter.joinFilter.validate(way);
            filter.called = true;
            Reaction reaction = valid ? filter.trueReaction : filter.falseReaction;
            switch (reaction.type) {
                // Falls through into NEXT on purpose: the result is forced valid, then the next
                // filter is looked up.
                case IGNORE: valid = true;
                // Lookup uses the prefix or index string; an unknown key or the index past the
                // last filter gives null, which ends the walk like EXIT.
                case NEXT:   filter = filterMap.get(reaction.next); break;
                case EXIT:   filter = null; break;
                case TRUE:   return true;
                case FALSE:  return false;
            }
            // Only reached for NEXT, IGNORE and EXIT, so the combined result covers every called
            // filter except those that end with TRUE or FALSE.
            allValid &= valid;
        }

        return allValid;
    }

    @Override
    public void tiledInto(int tileId, boolean written) {
        // Only filters reached by validate since the last tile are told; the flag is reset so each
        // call reports once.
        for (Filter filter : filters) {
            if (filter.called) {
                filter.called = false;
                filter.joinFilter.tiledInto(tileId, written);
            }
        }
    }

}
