/*
 * Reads the configuration from the arguments and runs the conversion steps named by the command's
 * letters in order. Without a command it runs the Tiler, Joiner, Segmenter and then the configured
 * post processors. Each processor goes through init, run and close. Any throwable stops the
 * remaining steps and is logged as fatal, and after the config is closed the process exits with
 * status 1.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.joiner.Joiner;
import de.cm.osm2po.converter.tiler.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.postp.PostProcessor;

import java.util.Map;

/**
 * Runs the step of each letter of cmd in its order (tjsp if not set): t Tiler, j Joiner,
 * s Segmenter, p the post processors.
 */
public class Main {

    public static void main(String[] args) {
        Config config = new Config(args);
        Log log = config.getLog();
        Config.logInfoJarUrls(log);
        log.info(Version.getName() + " " + Version.getVersion());

        // With no command the steps run in the order t, j, s, p; a command such as "js" starts
        // from the work files the Tiler left earlier.
        String command = null == config.getCommand() ? "tjsp" : config.getCommand();
        boolean failed = false;
        try {
            for (char step : command.toCharArray()) {
                switch (step) {
                    case 't': run(new Tiler(), config); break;
                    case 'j': run(new Joiner(), config); break;
                    case 's': run(new Segmenter(), config); break;
                    case 'p':
                        for (Map.Entry<Integer, Class<? extends PostProcessor>> entry : config.getPostProcessorClassMap().entrySet()) {
                            log.info("Running " + Config.POSTP(entry.getKey()) + " " + entry.getValue().getName());
                            // Each post processor is built by its no-argument constructor and gets
                            // its map key as the second argument of run.
                            entry.getValue().getDeclaredConstructor().newInstance().run(config, entry.getKey());
                        }
                        break;
                    // An unknown letter is only logged; the letters after it still run.
                    default: log.error("Unknown command '" + step + "'");
                }
            }
        } catch (Throwable t) {
            log.fatal(t);
            failed = true;
        }
        config.close();
        if (failed) System.exit(1);
    }

    private static void run(Processor processor, Config config) {
        config.getLog().info("Running " + processor.getClass().getSimpleName());
        // init sits outside the try, so if init throws, close is not called for that processor.
        processor.init(config);
        try {
            processor.run();
        } finally {
            processor.close();
        }
    }
}
