package de.cm.osm2po;

import java.io.File;

/** Test helper: a Config working in the given folder, quiet on the console. */
public final class TestConfig {

    private TestConfig() {}

    public static Config create(File workDir, String... args) {
        // Log files are still written to workDir, where ConfigTest.log reads them.
        return new Config(args, "workDir=" + workDir.getAbsolutePath(), "log.0.to=null");
    }
}
