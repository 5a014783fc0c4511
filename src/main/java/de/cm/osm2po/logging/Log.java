/*
 * Formats each message with a timestamp, the level name and, optionally, the calling thread's
 * name. It then passes the line to every registered writer, provided the level number is not above
 * the log's own level. All public log calls funnel through the synchronized log method. In stash
 * mode the formatted lines are queued instead, and stashFlush later applies the level and the
 * writers that are current at that time. Writers are released together by closeAllWriters, which
 * also empties the list.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands messages up to its own level to its writers. In stash mode messages are kept back until
 * stashFlush hands them to the writers present at that moment.
 */
public class Log {

    public static final int FATAL = 1;
    public static final int ERROR = 2;
    public static final int WARN = 3;
    public static final int INFO = 4;
    public static final int PROGRESS = 5;
    public static final int DEBUG = 6;

    /**
     * Indexed by level number, so slot 0 is a placeholder and FATAL through DEBUG map to their
     * names; a level outside 1 to 6 would throw an index error in log.
     */
    private static final String[] NAMES = {"", "FATAL", "ERROR", "WARN", "INFO", "PROGRESS", "DEBUG"};

    private final List<LogWriter> writers = new ArrayList<>();
    /**
     * Each entry is a pair of an Integer level and the formatted line, which already carries the
     * timestamp of the original call.
     */
    private final List<Object[]> stash = new ArrayList<>();
    private boolean stashMode;
    private boolean logThread;
    /**
     * DEBUG is the highest number, so by default every message passes.
     */
    private int logLevel = DEBUG;

    /** @return a log with one writer to standard error */
    public static Log stderr(int level) {
        Log log = new Log();
        log.setLogLevel(level);
        log.addLogWriter(new LogWriter() {
            @Override
            public LogWriter open(Config config, int index) {
                return this;
            }

            @Override
            public void write(int lvl, String line) {
                System.err.println(line);
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    public synchronized Log stashMode(boolean stashMode) {
        this.stashMode = stashMode;
        return this;
    }

    public synchronized Log stashFlush() {
        for (Object[] entry : stash) {
            // The level check happens here rather than when stashing, so a level change made while
            // stashing decides which queued lines survive.
            write((Integer) entry[0], (String) entry[1]);
        }
        stash.clear();
        return this;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogThread(boolean logThread) {
        this.logThread = logThread;
    }

    public synchronized void addLogWriter(LogWriter logWriter) {
        writers.add(logWriter);
    }

    public synchronized void closeAllWriters() {
        for (LogWriter writer : writers) {
            writer.close();
        }
        writers.clear();
    }

    public void fatal(String msg) {
        log(FATAL, msg);
    }

    public void fatal(Throwable t) {
        log(FATAL, translateError(t, 20));
    }

    public void error(String msg) {
        log(ERROR, msg);
    }

    public void error(Throwable t) {
        log(ERROR, translateError(t, 20));
    }

    public void warn(String msg) {
        log(WARN, msg);
    }

    public void info(String msg) {
        log(INFO, msg);
    }

    public void progress(String msg) {
        log(PROGRESS, msg);
    }

    public void debug(String msg) {
        log(DEBUG, msg);
    }

    private synchronized void log(int level, String msg) {
        String thread = logThread ? " [" + Thread.currentThread().getName() + "]" : "";
        String line = Utils.TS() + " " + NAMES[level] + thread + ": " + msg;
        if (stashMode) {
            stash.add(new Object[]{level, line});
        } else {
            write(level, line);
        }
    }

    private void write(int level, String line) {
        // Higher numbers mean more detail: with logLevel WARN (3), INFO (4) and DEBUG (6) lines
        // are dropped, while ERROR (2) passes.
        if (level > logLevel) return;
        for (LogWriter writer : writers) {
            writer.write(level, line);
        }
    }

    /** @return the level of the name (any case), DEBUG if unknown */
    public static int translateLogLevel(String name) {
        for (int i = 1; i < NAMES.length; i++) {
            // Starts at 1 to skip the placeholder; for example, " Warn " trims to "Warn" and
            // matches WARN, giving 3, while "verbose" falls through to DEBUG.
            if (NAMES[i].equalsIgnoreCase(name.trim())) return i;
        }
        return DEBUG;
    }

    /** @return the throwable and at most the given number of stack lines */
    public static String translateError(Throwable t, int lines) {
        StringBuilder sb = new StringBuilder(t.toString());
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length && i < lines; i++) {
            sb.append("\n\tat ").append(stack[i]);
        }
        return sb.toString();
    }
}
