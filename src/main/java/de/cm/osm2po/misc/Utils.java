package de.cm.osm2po.misc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers. Runs during Config's static init, so it must not use Config.
 */
public final class Utils {

    private Utils() {}

    /** @return the current date and time as text */
    public static String TS() {
        // A new formatter per call, as SimpleDateFormat is not safe to share between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** @return n with grouping separators */
    public static String DF(double n) {
        // For example, 1234567.891 gives 1,234,567.89; the separators follow the default locale.
        return new DecimalFormat("#,##0.##").format(n);
    }

    /** @return the heap in use, e.g. "57 MB" */
    public static String MB() {
        Runtime rt = Runtime.getRuntime();
        // Shifting by 20 divides by 1,048,576 and drops the remainder.
        return ((rt.totalMemory() - rt.freeMemory()) >> 20) + " MB";
    }

    /** @return a new empty file in dir */
    public static File createTmpFile(File dir) {
        try {
            return File.createTempFile("tmp", ".2po", dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the folder of the jar that holds these classes, or null if they are not in a jar */
    public static File getJarDir() {
        try {
            File location = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Running from a classes folder gives a folder here, hence null.
            return location.isFile() ? location.getAbsoluteFile().getParentFile() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return name as given (absolute or relative to the working folder), else in the jar's
     * folder, if it is a file (isFile) or a folder (!isFile); else null
     */
    public static File findFileOrDir(String name, boolean isFile) {
        File file = new File(name);
        if (isFile ? file.isFile() : file.isDirectory()) return file;
        File jarDir = getJarDir();
        // Absolute names are not retried in the jar folder.
        if (null == jarDir || file.isAbsolute()) return null;
        file = new File(jarDir, name);
        return (isFile ? file.isFile() : file.isDirectory()) ? file : null;
    }
}
