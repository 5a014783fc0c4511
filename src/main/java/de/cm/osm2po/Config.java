/*
 * Builds the run configuration by merging properties from several sources, then deriving typed
 * settings from them. Sources are self-registration resources on the plugin class path,
 * command-line arguments, a located config file and an optional Configurer class. The derived
 * settings are prefix, work dir, input files, resolver, router and post-processor classes, log
 * writers and preloaded beans. Static initialization runs first: it scans a plugins directory for
 * jars (extracting jars packed inside them), builds one shared URLClassLoader used for every
 * dynamic class and resource lookup here, registers fixed var type ids and installs a JVM-wide
 * handler for "classpath" URLs. Command-line properties are re-applied after each later source so
 * they win, and any failure during construction is logged and ends the process.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.graph.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.DefaultRelationTagResolver;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.DbExtension;
import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogConsoleWriter;
import de.cm.osm2po.logging.LogFileWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.DefaultRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.SingleTargetRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.sql.Connection;
import java.sql.Driver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>- Provide properties which was set via command line.</p>
 * <p>- Provide a list of files and dirs.</p>
 * <p>- Provide a unified classloader which looks into osm2po-plugins/*.jar</p>
 * <p>- Offer a custom protocol handler for the classpath:// scheme</p>
 */
@SuppressWarnings({"NullArgumentToVariableArgMethod", "unchecked"})
public class Config implements Iterable<String> {

    // Created in the constructor as a stashed stderr log; its writers are later replaced by the
    // ones configured in properties.
    private Log log;
    // Merged property set; the constructor reassigns this reference after expandKeys and copyCase,
    // so helpers read the field instead of holding an earlier reference.
    private Props props;

    // Trimmed value of the "cmd" property; stays null when that property is absent.
    private String command;
    private String prefix;
    private File workDir;
    // Defaults to 32 MiB; the reservedXmx property is given in megabytes and multiplied by
    // 1024*1024, so 64 becomes 67108864.
    private long reservedXmx; // in byte
    // Main input, taken from "file", else "remoteFile", else the first existing file argument,
    // which is then removed from files.
    private URL sourceFile;
    // Starts with the Default* implementation and is replaced when the matching *.class property
    // names another class on the plugin class path.
    private Class<? extends WayTagResolver> wayTagResolverClass;
    private Class<? extends NodeTagResolver> nodeTagResolverClass;
    private Class<? extends RelationTagResolver> relationTagResolverClass;
    private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
    private Class<? extends JoinFilter> joinFilterClass;

    // Keyed by the N in router.N.class; slot 0 starts as DefaultRouter and is overwritten when
    // router.0.class is set.
    private Map<Integer, Class<? extends SingleTargetRouter>> routerClassMap = new HashMap<Integer, Class<? extends SingleTargetRouter>>();
    // A TreeMap, so iteration follows ascending postp index, e.g. postp.-1 before postp.0 before
    // postp.5.
    private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap = new TreeMap<Integer, Class<? extends PostProcessor>>();
    // Only entries that exist as regular files are kept; the first one is removed if it becomes
    // sourceFile.
    private List<File> files = new ArrayList<File>();
    private List<File> dirs = new ArrayList<File>();

    // Maps a file-name ending to its parser class; "osm" maps to OsmXmlParser until an
    // osmParser.osm property replaces it.
    private Map<String, Class<? extends OsmParser>> osmParserClassMap = new HashMap<String, Class<? extends OsmParser>>();

    // Named beans; filled by loadBeans at the end of the constructor and extended later by
    // putBean.
    private Map<String, VarBean> beanMap = new HashMap<String, VarBean>();

    // Set in the static block; its parent is Config's own loader, so classes on the normal class
    // path still resolve through it.
    private static ClassLoader classLoader;

    // Builds a post-processor key prefix, e.g. POSTP(3) gives "postp.3";
    // overrideClassesFromProperties appends ".class".
    public static final String POSTP(int index) {
        return "postp." + index;
    }

    // Static initializers run in textual order, so this array is filled before the static block
    // below creates the loader from it.
    private static URL[] jarUrls = findPluginJars();
    private static boolean typesRegistered = false;

    static {
        // URLClassLoader delegates to its parent first, so a class present both on the application
        // class path and in a plugin jar resolves from the application class path.
        classLoader = URLClassLoader.newInstance(jarUrls, Config.class.getClassLoader());
        registerTypes();
        // The JVM accepts such a factory only once; after this, new URL("classpath:...") is
        // resolvable, which the config and source file lookups rely on when they try new URL(...)
        // first.
        URL.setURLStreamHandlerFactory(new ClassPathStreamHandlerAndFactory());
    }

    // Logs one line per URL found at class load, including jars that were extracted from inside
    // other jars.
    public static void logInfoJarUrls(Log log) {
        for (URL plugin : jarUrls) {
            log.info("Plugin " + plugin.getFile() + " loaded");
        }
    }

    // Initializes the class and resolves it through the plugin loader; every configurable class
    // name in this class goes through here.
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, classLoader);
    }

    // Resources inside plugin jars are found too; null is returned when nothing matches, per the
    // ClassLoader contract.
    public static InputStream getResourceAsStream(String resourcePath) {
        return classLoader.getResourceAsStream(resourcePath);
    }

    /**
     * Registers varTypes.
     */
    public static void registerTypes() {
        // Repeated calls return at once, so the fixed ids below are registered a single time.
        if (typesRegistered) {
            return;
        }
        // framework types
        VarTypeDesk.registerType((byte) -11, LatLon.class);
        VarTypeDesk.registerType((byte) -12, OsmNode.class);
        VarTypeDesk.registerType((byte) -13, OsmWay.class);
        VarTypeDesk.registerType((byte) -14, OsmRelation.class);
        VarTypeDesk.registerType((byte) -15, Node.class);
        VarTypeDesk.registerType((byte) -16, Way.class);
        VarTypeDesk.registerType((byte) -17, Vertex.class);
        VarTypeDesk.registerType((byte) -18, SegmentedWay.class);
        VarTypeDesk.registerType((byte) -19, LatLons.class);
        VarTypeDesk.registerType((byte) -20, Edge.class);
        VarTypeDesk.registerType((byte) -21, RoutingResultSegment.class);
        VarTypeDesk.registerType((byte) -22, Tile.class);
        VarTypeDesk.registerType((byte) -23, TileManager.class);
        VarTypeDesk.registerType((byte) -24, OverlayNode.class);
        VarTypeDesk.registerType((byte) -25, OverlayEdge.class);
        VarTypeDesk.registerType((byte) -26, Membership.class);
        VarTypeDesk.registerType((byte) -27, OsmPolygon.class);
        VarTypeDesk.registerType((byte) -28, Restriction.class);
        // Bundled Extensions
        VarTypeDesk.registerType((byte) -29, MlgExtension.class);
        VarTypeDesk.registerType((byte) -30, SndExtension.class);
        VarTypeDesk.registerType((byte) -31, BndExtension.class);
        VarTypeDesk.registerType((byte) -32, PoiExtension.class);
        VarTypeDesk.registerType((byte) -33, DbExtension.class);
        VarTypeDesk.registerType((byte) -34, QuickNet.class);
        // Set only after every registration above has returned; if one throws, the flag stays
        // false and a later call starts again from the first id.
        typesRegistered = true;
    }

    // Iterates the keys of the current props, so a for-each over a Config (as in
    // checkDeprecatedProps, loadBeans and openDbConnection) walks every property key.
    public final Iterator<String> iterator() {
        return props.iterator();
    }

    /**
     * Start a stashed stderr log, read properties, find files and dirs,
     * start other loggers according to settings
     *
     * @param mainArgs  args from the command line
     * @param extraArgs additional args
     */
    public Config(String[] mainArgs, String... extraArgs) {
        // Any Throwable from the steps below is caught, logged as fatal and ends the process with
        // exit code -1.
        try {
            String[] args = ArrayUtils.stringArrayConcat(mainArgs, extraArgs);
            // Stash mode holds messages until the configured writers are installed; they are
            // flushed at the end of construction.
            log = Log.stderr(Log.DEBUG).stashMode(true);

            props = new Props();
            // Defaults come first so that every later property-driven override replaces them.
            initMemberDefaults();
            readSelfRegistriesIntoProperties();
            // Parsed once and applied three times: before the config file is looked up (so config=
            // and case= from the command line choose the file), after the file is loaded, and
            // after the custom configurer.
            Properties cliProps = mainArgsToProps(args);
            props.putAll(cliProps);
            readConfigFileIntoProperties();
            props.putAll(cliProps);

            // Makes sure case is set, defaulting to "default"; it is then split on '-', so
            // case=a-b gives the trimmed case list [a, b].
            props.setProperty("case", getProperty("case", "default"));
            String[] cases = getProperty("case").split("-");
            for (int i = 0; i < cases.length; i++) {
                cases[i] = cases[i].trim();
            }

            // Both results replace the field; copyCase receives the trimmed case names.
            props = props.expandKeys();
            props = props.copyCase(cases);

            callCustomConfigurer();
            // The configurer may have changed any key, so the arguments are applied again to keep
            // them in charge.
            props.putAll(cliProps); // once more

            // The core.* keys are written after the configurer and the last argument pass, so they
            // overwrite any same-named keys from those sources.
            addCoreProps();
            overrideSimpleMembersFromProperties();
            overrideFilesAndDirsFromProperties();
            overrideClassesFromProperties();
            overrideLoggersFromProperties();
            checkDeprecatedProps();
            // Must run before loadBeans: a typed bean key such as loadbean.name.N needs type id N
            // registered to create its Var.
            registerVarTypes();

            beanMap = loadBeans("loadbean.");
            log.stashFlush().stashMode(false);

        } catch (Throwable t) {
            // The stash is flushed before the fatal entry so messages gathered before the failure
            // are not lost.
            log.stashFlush().stashMode(false).fatal(t);
            log.closeAllWriters();
            System.exit(-1);
        }
    }

    /**
     * Free used resources which the JVM can't handle over GC
     */
    public final void close() {
        // Bean contents are cleared but the entries stay in the map; the log writers are closed
        // last.
        log.progress("Closing Config");
        clearBeans();
        log.info("Config closed at " + Utils.TS());
        log.closeAllWriters();
    }

    @Override
    public final String toString() {
        return props.toString();
    }

    /**
     * Get property as raw value from the underlying properties
     *
     * @param key property name
     * @return raw property
     */
    public final String getRawProperty(String key) {
        return props.getRawProperty(key);
    }


    public final String getProperty(String key) {
        return props.getProperty(key);
    }

    // Returns the live Props, so changes made through it are seen by later getProperty calls.
    public final Props getProps() {
        return props;
    }

    public final Log getLog() {
        return log;
    }

    public final String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    // The live list is returned, not a copy.
    public final List<File> getFiles() {
        return files;
    }

    public final List<File> getDirs() {
        return dirs;
    }

    public final URL getSourceFile() {
        return sourceFile;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getCommand() {
        return command;
    }

    public final long getReservedXmx() {
        return reservedXmx;
    }

    // The live map is returned; callers see later changes and can change it.
    public final Map<Integer, Class<? extends SingleTargetRouter>> getRouterClasses() {
        return routerClassMap;
    }

    public final Class<? extends WayTagResolver> getWayTagResolverClass() {
        return wayTagResolverClass;
    }

    public final Class<? extends NodeTagResolver> getNodeTagResolverClass() {
        return nodeTagResolverClass;
    }

    public final Class<? extends RelationTagResolver> getRelationTagResolverClass() {
        return relationTagResolverClass;
    }

    public final Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
        return graphBuildInterceptorClass;
    }

    public final Class<? extends JoinFilter> getJoinFilterClass() {
        return joinFilterClass;
    }

    public final Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
        return postProcessorClassMap;
    }

    // Each argument naming an existing path joins a comma-separated list of absolute paths under
    // files or dirs. An http(s) URL becomes remoteFile, key=value splits at the first '=', and any
    // other word becomes key=true. Example: cmd=tj, an existing x.osm and verbose give cmd=tj,
    // files=/abs/x.osm and verbose=true.
    public static Properties mainArgsToProps(String[] args) {
        Properties props = new Properties();
        String files = null;
        String dirs = null;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String key = args[i].trim();
                File file = new File(key);
                // The existence check comes first, so an argument that matches a path in the
                // current directory is taken as a path even if it contains '='.
                if (file.exists()) {
                    if (file.isFile()) {
                        // Null means nothing collected yet, so the first path is added without a
                        // leading comma.
                        if (null == files) {
                            files = "";
                        } else {
                            files += ",";
                        }
                        files += file.getAbsolutePath();
                    } else {
                        if (null == dirs) {
                            dirs = "";
                        } else {
                            dirs += ",";
                        }
                        dirs += file.getAbsolutePath();
                    }
                } else {
                    String val = "true";
                    if (key.startsWith("http://") || key.startsWith("https://")) {
                        val = key;
                        key = "remoteFile";
                    } else {
                        int equalsSignPos = key.indexOf('=');
                        // Requires a position above zero: an argument starting with '=' keeps its
                        // whole text as key with value true, and a=b=c gives key a with value b=c.
                        if (equalsSignPos > 0) {
                            val = key.substring(equalsSignPos + 1);
                            key = key.substring(0, equalsSignPos);
                        }
                    }
                    // A repeated key keeps only its last value, since Properties holds one value
                    // per key.
                    props.setProperty(key.trim(), val.trim());
                }
            }
        }
        if (files != null) {
            props.setProperty("files", files);
        }
        if (dirs != null) {
            props.setProperty("dirs", dirs);
        }
        return props;
    }

    // Reads deprecated.properties beside this class and warns for every current key matching one
    // of its entries. A value shorter than three characters means the parameter was dropped; a
    // longer one names its replacement. Any exception is logged and ends the check without
    // affecting construction.
    private void checkDeprecatedProps() {
        try {
            InputStream is = getClass().getResourceAsStream("deprecated.properties");
            Properties dps = new Properties();
            dps.load(is);
            is.close();
            for (Map.Entry<Object, Object> p : dps.entrySet()) {
                String key = (String) p.getKey();
                String val = (String) p.getValue();
                // Turns each ".X." into a pattern for a dot-enclosed number, so log.X.file matches
                // log.3.file; Pattern.matches requires the whole key to match.
                String regex = key.replace(".X.", "\\.\\d+\\.");
                for (String prop : this) {
                    if (Pattern.matches(regex, prop)) {
                        String msg;
                        if (null == val || val.length() < 3) {
                            msg = "Parameter '" + prop + "' not used anymore";
                        } else {
                            msg = "Parameter '" + prop + "' replaced by '" + val + "'";
                        }
                        log.warn(msg);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }


    private void initMemberDefaults() {
        nodeTagResolverClass = DefaultNodeTagResolver.class;
        relationTagResolverClass = DefaultRelationTagResolver.class;
        wayTagResolverClass = DefaultWayTagResolver.class;
        graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
        joinFilterClass = DefaultJoinFilter.class;
        osmParserClassMap.put("osm", OsmXmlParser.class);
        prefix = "osm";
        // Relative to the current directory until overrideSimpleMembersFromProperties applies
        // workDir or prefix.
        workDir = new File(prefix);
        // 33554432 bytes.
        reservedXmx = 1024 * 1024 * 32; // 32 mb by default
        command = null;
        routerClassMap.put(0, DefaultRouter.class);
    }

    /**
     * Find jar files in PluginDir (if any) and in each of these jars
     *
     * @return urls of the found jars
     */
    private static URL[] findPluginJars() {
        // Runs during static initialization; any failure is rethrown as a RuntimeException and
        // makes initialization of Config fail.
        Vector<URL> urls = new Vector<URL>();

        File pluginsDir = Utils.findFileOrDir("osm2po-plugins", false);
        // Without a plugins directory the result is an empty array and the loader sees only the
        // parent class path.
        if (pluginsDir != null) {
            File[] libDirFiles = pluginsDir.listFiles();

            try {
                // listFiles is taken before extraction, so jars extracted in this run are added
                // through the extraction result, not the listing.
                for (int i = 0; i < libDirFiles.length; i++) {
                    File file = libDirFiles[i];
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        List<File> jarFiles = extractJarsInJar(file);
                        // The outer jar goes ahead of the jars extracted from it, so it is
                        // searched first.
                        jarFiles.add(0, file);
                        for (File jarFile : jarFiles) {
                            urls.add(new URL("file:" + jarFile.getAbsolutePath()));
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        URL[] urlArr = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            urlArr[i] = urls.get(i);
        }
        return urlArr;
    }

    /**
     * Support for packing jars in jars
     *
     * @param jarFile in this file
     * @return the newly extracted *.jar files (NOT recursive)
     * @throws Exception on read or write errors
     */
    private static List<File> extractJarsInJar(File jarFile) throws Exception {

        // Only entries ending in .jar are written, flattened to their base name beside the outer
        // jar. A file that already exists under that name is neither rewritten nor returned, so on
        // later runs such jars are picked up as ordinary entries of the plugins directory listing.
        List<File> jarList = new ArrayList<File>();

        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(jarFile));
        ZipEntry entry = zipIs.getNextEntry();
        while (entry != null) {
            String entryName = entry.getName();
            if (entryName.endsWith(".jar")) {
                String name = entryName.substring(entryName.lastIndexOf("/") + 1);
                File extJarFile = new File(jarFile.getParentFile(), name);
                if (!extJarFile.exists()) { // else: jar is already extracted
                    byte[] buf = new byte[4096];
                    FileOutputStream fos = new FileOutputStream(extJarFile);
                    // Reads the current entry's data until -1, which marks the end of that entry,
                    // not of the whole archive.
                    for (int n = zipIs.read(buf); n != -1; n = zipIs.read(buf)) {
                        fos.write(buf, 0, n);
                    }
                    fos.close();
                    jarList.add(extJarFile);
                }
            }
            entry = zipIs.getNextEntry();
        }
        zipIs.close();
        return jarList;
    }

    // Loads every osm2po.selfreg resource the plugin loader can see and merges them in enumeration
    // order, later ones overwriting equal keys. This runs before the arguments and config file are
    // applied, so both override self-registered values. An error stops the remaining resources and
    // is only logged.
    private void readSelfRegistriesIntoProperties() {
        final String REG = "osm2po.selfreg";
        try {
            Enumeration<URL> resources = classLoader.getResources(REG);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                InputStream is = url.openStream();
                Props regProps = new Props();
                regProps.load(is);
                is.close();
                log.debug("Registered Properties in\n" + url + ":\n" + regProps);
                props.putAll(regProps);
            }
        } catch (Throwable t) {
            log.error(t);
        }
    }

    /**
     * Find config url by looking a property called config,<br/>
     * in catalina conf directory,<br/>
     * in local filesystem or<br/>
     * in classpath<br/>
     */
    private void readConfigFileIntoProperties() throws Throwable {
        // Search order: the config.<case> or config property, then conf/osm2po.config under the
        // catalina.base system property, then a local lookup, then a plugin loader resource, then
        // a resource beside this class.
        final String CONFIG = "osm2po.config";
        URL url = null;

        // The case-specific key is tried first, e.g. case=big reads config.big and falls back to
        // config.
        String extConf = getProperty("config." + getProperty("case"), getProperty("config"));
        if (extConf != null) {
            // A blank value turns file loading off entirely; none of the default locations are
            // tried.
            if ("".equals(extConf.trim())) {
                log.warn("Config file disabled");
                return;
            } else {
                try {
                    // Trying a URL first lets http:, file: and the classpath: scheme work; any
                    // other text falls through to the file and resource lookups.
                    url = new URL(extConf);
                } catch (MalformedURLException e) {
                    File file = new File(extConf);
                    if (file.exists()) {
                        url = file.toURI().toURL();
                    } else {
                        File localFile = Utils.findFileOrDir(extConf, true);
                        if (localFile != null) {
                            url = localFile.toURI().toURL();
                        } else {
                            url = classLoader.getResource(extConf);
                        }
                    }
                }
                // An explicit config that cannot be resolved stops here without trying the default
                // locations.
                if (null == url) {
                    log.error("config=" + extConf + " not found");
                    return;
                }
            }
        }

        if (null == url) {
            String catalina = System.getProperty("catalina.base");
            if (catalina != null) {
                File catalinaConf = new File(catalina + "/conf/" + CONFIG);
                if (catalinaConf.exists()) {
                    url = catalinaConf.toURI().toURL();
                }
            }
        }

        if (null == url) {
            File localFile = Utils.findFileOrDir(CONFIG, true);
            if (localFile != null) {
                url = localFile.toURI().toURL();
            }
        }

        if (null == url) {
            url = classLoader.getResource(CONFIG);
        }

        if (null == url) {
            url = Config.class.getResource(CONFIG);
        }

        if (null == url) {
            log.error("No configruation file found!");
        } else {
            try {
                log.info("Reading Configuration from\n" + url);
                try (InputStream is = url.openStream()) {
                    // Loaded values overwrite same-named keys already present; the constructor
                    // re-applies the arguments afterwards.
                    props.load(is);
                }
                // config.path and config.file are set only for file URLs; config.path holds the
                // file's parent directory.
                if ("file".equals(url.getProtocol())) {
                    File file = new File(url.getPath());
                    props.setProperty("config.path", file.getParent());
                    props.setProperty("config.file", file.getName());
                }

            } catch (Throwable t) {
                // A read failure is logged as fatal, but construction goes on without the file's
                // values.
                log.fatal(t);
            }
        }
    }

    // configurer.class must name a class with a no-argument constructor that implements
    // Configurer; a missing class or a wrong type throws, which ends the process through the
    // constructor.
    private void callCustomConfigurer() throws Exception {
        Configurer configurer = null;
        String configClass = getProperty("configurer.class");
        if (configClass != null) {
            configurer = (Configurer) loadClass(configClass).getDeclaredConstructor().newInstance();
        }
        if (configurer != null) {
            log.info("Using additional config from " + configurer.getClass().getSimpleName());
            configurer.configure(props);
        }
    }

    // Slots log.0.class to log.99.class are scanned, and each one becomes a writer opened with its
    // index. An empty value disables that slot and a failing class is logged and skipped. When no
    // slot yields a writer, a console writer at index 0 and a file writer at index 1 are
    // installed.
    private void overrideLoggersFromProperties() {
        log.closeAllWriters();
        int logLevel = Log.translateLogLevel(getProperty("log.level", "debug"));
        // Boolean.valueOf yields true only for "true" in any letter case; every other value gives
        // false.
        boolean logThreadId = Boolean.valueOf(getProperty("log.thread", "false"));
        log.setLogLevel(logLevel);
        log.setLogThread(logThreadId);

        boolean writerExists = false;
        for (int i = 0; i < 100; i++) {
            String logClassKey = "log." + i + ".class";
            String writerClass = props.getProperty(logClassKey);
            if (writerClass != null) {
                writerClass = writerClass.trim();
                try {
                    if ("".equals(writerClass)) {
                        log.warn(logClassKey + " disabled");
                    } else {
                        Class<? extends LogWriter> lwClazz = (Class<? extends LogWriter>)loadClass(writerClass);
                        log.addLogWriter(lwClazz.getDeclaredConstructor().newInstance().open(this, i));
                        writerExists = true;
                    }
                } catch (Throwable t) {
                    log.fatal(t);
                }
            }
        }
        if (!writerExists) {
            log.addLogWriter(new LogConsoleWriter().open(this, 0));
            log.addLogWriter(new LogFileWriter().open(this, 1));
        }
    }

    private void overrideFilesAndDirsFromProperties() throws Throwable {
        // Non-empty lists mean an earlier call; they are cleared so entries are not added twice.
        if (!dirs.isEmpty()) {
            log.error("Config: OverrideDirs called again. Clearing internal dir-List");
            dirs.clear();
        }
        if (!files.isEmpty()) {
            log.error("Config: OverrideFiles called again. Clearing internal file-List");
            files.clear();
        }

        String strDirs = props.getProperty("dirs");
        if (strDirs != null) {
            String baseDir = null;
            for (String strDir : strDirs.split(",")) {

                strDir = strDir.trim();
                if (strDir.startsWith("*")) {
                    baseDir = strDir.substring(1).trim();
                } else {
                    File dir = new File(baseDir, strDir);
                    // Missing entries and entries that are not directories are logged and dropped.
                    if (dir.isDirectory()) {
                        dirs.add(dir);
                    } else {
                        log.warn(dir.getAbsolutePath() + " not found");
                    }
                }
            }
        }

        String strFiles = props.getProperty("files");
        if (strFiles != null) {
            String baseDir = null;
            for (String strFile : strFiles.split(",")) {
                strFile = strFile.trim();
                if (strFile.startsWith("*")) {
                    baseDir = strFile.substring(1).trim();
                } else {
                    File file = new File(baseDir, strFile);
                    if (file.isFile()) {
                        files.add(file);
                    } else {
                        log.warn(file.getAbsolutePath() + " not found");
                    }
                }
            }
        }

        // file takes precedence over remoteFile.
        String sourcePath = getProperty("file", getProperty("remoteFile"));

        if (sourcePath != null) {
            try {
                // Tries a URL first, then an existing local file, then a plugin loader resource;
                // if all fail, sourceFile stays null here.
                sourceFile = new URL(sourcePath);
            } catch (Exception ignore) {
                File localFile = new File(sourcePath);
                if (localFile.isFile()) {
                    sourceFile = localFile.toURI().toURL();
                } else {
                    sourceFile = classLoader.getResource(sourcePath);
                }
            }
        }

        // Falls back to the first listed file and removes it, so files=a.osm,b.txt gives
        // sourceFile a.osm and files [b.txt].
        if (null == sourceFile && files.size() > 0) {
            sourceFile = files.get(0).getAbsoluteFile().toURI().toURL();
            files.remove(0);
        }
    }

    private void overrideSimpleMembersFromProperties() throws Throwable {
        String strPrefix = props.getProperty("prefix");
        if (strPrefix != null) {
            prefix = strPrefix.trim();
        } else {
            // Writes the default back so the prefix property is set in every case.
            props.setProperty("prefix", prefix);
        }

        // workDir defaults to the prefix and is stored back as an absolute path, e.g. prefix=at in
        // /w gives workDir=/w/at.
        String strDir = props.getProperty("workDir", prefix);
        workDir = new File(strDir.trim());
        props.setProperty("workDir", workDir.getAbsolutePath());

        String strCommand = props.getProperty("cmd");
        if (strCommand != null) {
            command = strCommand.trim();
        }

        String strReservedXmx = props.getProperty("reservedXmx");
        if (strReservedXmx != null) {
            // A non-numeric value makes Long.valueOf throw, which reaches the constructor and ends
            // the process.
            reservedXmx = Long.valueOf(strReservedXmx) * 1024 * 1024;
        }
    }

    /**
     * @return like the value of prefix. Create if not exists
     */
    public File getWorkDir() {
        // The directory is created on first access, not during construction.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        return workDir;
    }

    public Class<? extends OsmParser> getOsmParserClass(String uri) {
        // The whole uri is compared by suffix in the HashMap's iteration order, so the first
        // matching entry wins; with no match OsmXmlParser is returned.
        for (Map.Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap.entrySet()) {
            if (uri.endsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return OsmXmlParser.class;
    }

    // Stamps the run: core.timestamp in epoch milliseconds, core.date and core.time in the default
    // time zone, core.version, and core.domain as the jar directory or empty when none is found.
    private void addCoreProps() {
        Date now = new Date();
        DateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ft = new SimpleDateFormat("HH:mm");
        props.setProperty("core.timestamp", "" + System.currentTimeMillis());
        props.setProperty("core.date", fd.format(now));
        props.setProperty("core.time", ft.format(now));
        props.setProperty("core.version", Version.getVersion());

        File domainDir = Utils.getJarDir();
        String coreDomain = null == domainDir ? "" : domainDir.getAbsolutePath();
        props.setProperty("core.domain", coreDomain);
    }

    private void registerVarTypes() {
        // Checks every byte value for a varType.N key; the value is a class name resolved through
        // the plugin loader. Each failure is only logged, so one bad entry does not stop the
        // others.
        for (int i = -128; i <= 127; i++) {
            String key = "varType." + i;
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    VarTypeDesk.registerType((byte) i, val, classLoader);
                } catch (Throwable t) {
                    log.error(t);
                }
            }
        }
    }

    // Tries three places in turn and returns the first that Graph.isGraphFile accepts. They are
    // the source file when it is a file: URL, the first .gph file in files, and the default path
    // from GraphBuilder.GRAPH_FILE. Returns null after logging when none passes.
    public File findGraphFile() {
        File graphFile = null;

        // sourceFile?
        if (sourceFile != null && "file".equals(sourceFile.getProtocol())) {
            graphFile = new File(sourceFile.getPath());
            if (!Graph.isGraphFile(graphFile)) {
                graphFile = null;
            }
        }

        if (null == graphFile) {
            for (File file : getFiles()) {
                if (file.getName().endsWith(".gph")) {
                    if (Graph.isGraphFile(file)) {
                        graphFile = file;
                        break;
                    }
                }
            }
        }

        if (null == graphFile) {
            graphFile = GraphBuilder.GRAPH_FILE(this);
            if (!Graph.isGraphFile(graphFile)) {
                if (log != null) {
                    log.error("Graphfile not found. Expected default is: " + graphFile.getAbsoluteFile());
                }
                graphFile = null;
            }
        }

        return graphFile;
    }

    /**
     * @param name the unique name
     * @param bean the vars
     * @return true if accepted, false if name exists (bean was not touched)
     */
    public boolean putBean(String name, VarBean bean) {
        // Names loaded at construction count too, so a loadbean name cannot be replaced through
        // this method.
        if (beanMap.containsKey(name)) {
            return false;
        } else {
            beanMap.put(name, bean);
            return true;
        }
    }

    /**
     * @param name unique
     * @return null if name not exists
     */
    public VarBean getBean(String name) {
        return beanMap.get(name);
    }

    /**
     * bean.clear() if exists
     *
     * @param name where
     */
    public void deleteBean(String name) {
        VarBean varBean = beanMap.remove(name);
        if (varBean != null) {
            varBean.clear();
        }
    }

    // Contents are cleared but entries remain, so getBean still returns the emptied beans
    // afterwards.
    public void clearBeans() {
        for (Map.Entry<String, VarBean> entry : beanMap.entrySet()) {
            VarBean bean = entry.getValue();
            if (bean != null) {
                bean.clear();
            }
        }
    }

    /**
     * Load beans from the files named by the matching properties
     *
     * @param prefixWithDot like 'loadbean.'
     * @return the loaded beans by name
     */
    public final Map<String, VarBean> loadBeans(String prefixWithDot) {
        // Keys have the form <prefix><name>[.<typeId>] with a file path as value. Without a type
        // id a whole VarBean is read; with one, e.g. loadbean.cache.5, one Var of the type
        // registered under id 5 is read and wrapped. Paths that are not existing files are skipped
        // without a message.
        Map<String, VarBean> map = new HashMap<String, VarBean>();
        for (String key : this) {
            if (key.startsWith(prefixWithDot)) {
                String payload = key.substring(prefixWithDot.length());
                String[] parts = payload.split("\\.");
                String name = parts[0].trim();
                String type = parts.length > 1 ? parts[1].trim() : null;
                File file = new File(getProperty(key));
                if (file.isFile()) {
                    InStream inStream = new InStreamDisk(file);
                    VarBean varBean = null;
                    if (null == type) {
                        varBean = new VarBean().readFromStream(inStream);
                    } else {
                        // A type part that is not a number in byte range makes Byte.valueOf throw,
                        // and the exception propagates to the caller.
                        Var<?> var = VarTypeDesk.newInstanceOf(Byte.valueOf(type));
                        var.readFromStream(inStream);
                        varBean = new VarBean(var);
                    }
                    inStream.close();
                    // On a repeated name the file has already been read, but the first bean in key
                    // iteration order is kept.
                    if (map.containsKey(name)) {
                        log.info("Bean '" + name + "' already exists");
                        continue;
                    } else {
                        map.put(name, varBean);
                        log.info("Bean '" + name + "' loaded from\n" + file.getPath());
                    }
                }
            }
        }
        return map;
    }

    // A failure loading one of the five single classes propagates and ends construction;
    // post-processor, router and parser failures only log a warning. The casts are unchecked, so a
    // class of the wrong type is accepted here and fails only where it is used.
    private void overrideClassesFromProperties() throws Throwable {
        String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
        if (strWayTagResolverClass != null) {
            wayTagResolverClass = (Class<? extends WayTagResolver>) loadClass(strWayTagResolverClass.trim());
        }

        String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
        if (strNodeTagResolverClass != null) {
            nodeTagResolverClass = (Class<? extends NodeTagResolver>) loadClass(strNodeTagResolverClass.trim());
        }

        String strRelationTagResolverClass = props.getProperty("relationTagResolver.class");
        if (strRelationTagResolverClass != null) {
            relationTagResolverClass = (Class<? extends RelationTagResolver>) loadClass(strRelationTagResolverClass.trim());
        }

        String strGraphBuildInterceptorClass = props.getProperty("graph.build.interceptor.class");
        if (strGraphBuildInterceptorClass != null) {
            graphBuildInterceptorClass = (Class<? extends GraphBuildInterceptor>)loadClass(strGraphBuildInterceptorClass.trim());
        }

        String strJoinFilterClass = props.getProperty("joinFilter.class");
        if (strJoinFilterClass != null) {
            joinFilterClass = (Class<? extends JoinFilter>) loadClass(strJoinFilterClass.trim());
        }

        // Both postp.N.class and router.N.class are checked for every byte N, e.g. router.1.class
        // adds a second router while router.0.class replaces the default one.
        for (int i = -128; i <= 127; i++) {
            // postp.N.class
            String key = POSTP(i) + ".class";
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends PostProcessor> clazz = (Class<? extends PostProcessor>)loadClass(val.trim());
                    postProcessorClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
            // router.N.class
            key = "router." + i + ".class";
            val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends SingleTargetRouter> clazz = (Class<? extends SingleTargetRouter>)loadClass(val.trim());
                    routerClassMap.put(i, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
        }

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();
            final String prefix = "osmParser.";
            if (key.startsWith(prefix)) {
                // The ending is trimmed and lower-cased, so osmParser.PBF=... registers the ending
                // "pbf".
                String extension = key.substring(prefix.length()).trim().toLowerCase();
                try {
                    Class<? extends OsmParser> clazz = (Class<? extends OsmParser>)loadClass(val.trim());
                    osmParserClassMap.put(extension, clazz);
                } catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
        }
    }

    /**
     * Opens a database connection according to config/command line
     *
     * @param prefix the prefix to look for driver, connect and property
     * @return A runable connection
     */
    public final Connection openDbConnection(String prefix) throws Exception {

        // A null prefix falls back to "db", so keys such as db.driver and db.connect are read.
        String pfx = null == prefix ? "db" : prefix;

        String drv = getProperty(pfx + ".driver", "org.postgresql.Driver");
        String con = getProperty(pfx + ".connect", "jdbc:postgresql://localhost:5432/osm2po");

        // Built-in defaults for user and password; any <prefix>.property.user or .password key
        // overrides them.
        Properties dbprops = new Properties();
        dbprops.setProperty("user", "postgres");
        dbprops.setProperty("password", "postgres");

        // Each <prefix>.property.<name> key becomes a JDBC property, e.g. db.property.ssl=true
        // sets ssl=true.
        for (String key : this) {
            if (key.startsWith(pfx + ".property.")) {
                String val = getProperty(key);
                String prop = key.substring(pfx.length() + ".property.".length());
                dbprops.setProperty(prop, val);
            }
        }

        Class<?> driverClazz = loadClass(drv);
        // The driver is created through the plugin loader and called directly, so a driver jar in
        // the plugins directory works without registering with DriverManager; per the JDBC
        // contract connect returns null when the driver does not accept the URL.
        Driver driver = (Driver) driverClazz.getDeclaredConstructor().newInstance();
        return driver.connect(con, dbprops);
    }

    /**
     * This custom streamhandler enables access to files via 'classpath://'...
     */
    private static class ClassPathStreamHandlerAndFactory extends URLStreamHandler implements URLStreamHandlerFactory {

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for other protocols lets the JVM use its built-in handlers for them.
            return "classpath".equals(protocol) ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url)
                throws IOException {
            return new ClassPathURLConnection(url);
        }

        private static class ClassPathURLConnection extends URLConnection {

            public ClassPathURLConnection(URL url) {
                super(url);
            }

            /**
             * Nothing to connect: the resource is looked up only when the stream is requested.
             */
            public void connect() throws IOException {
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // The URL's file part is the resource name, e.g. classpath:conf/x.properties looks
                // up conf/x.properties through the plugin loader.
                InputStream result = classLoader.getResourceAsStream(url.getFile());
                if (null == result) {
                    // A missing resource becomes an IOException here, so callers of openStream
                    // never receive a null stream.
                    throw new MalformedURLException("Could not open InputStream for URL '" + url + "'");
                }
                return result;
            }
        }
    }
}
