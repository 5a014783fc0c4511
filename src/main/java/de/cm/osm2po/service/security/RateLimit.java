/*
 * Tracks one key's request quota in fixed time windows and records a status code after each call.
 * Limits come from constructor arguments, another instance or a comma-separated text, and changing
 * them leaves the counters untouched. Each call to validate updates the counters and the status,
 * and callers read the outcome through getStatus and the getters. penalizeDdos can push the block
 * further out, and the whole state round-trips through writeToStream and readFromStream.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RateLimit implements Var<RateLimit> {

    // SimpleDateFormat is not thread-safe, so each thread gets its own.
    private static final ThreadLocal<DateFormat> DF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
    public static final long VALIDTHRU_1970 = 0;

    /**
     * Parses the date with the shared formatter; the literal is returned only if parsing throws.
     */
    private static final long VT_2100() {
        long vt2100 = 4102441200000L; // fallback for 2100-01-01
        try {
            return DF.get().parse("2100-01-01").getTime();

        } catch (ParseException ex) {
            return vt2100;
        }
    }

    public static final long VALIDTHRU_2100 = VT_2100();

    /**
     * Status codes: zero means allowed, negatives mean refused, and KEY_INITIAL marks an instance
     * that has not been validated yet.
     */
    public static final int KEY_INITIAL = 1;
    public static final int KEY_OK = 0;
    public static final int KEY_RATELIMIT = -1;
    public static final int KEY_EXPIRED = -2;
    public static final int KEY_UNAUTHORIZED = -3;
    public static final int KEY_DDOS = -4;

    private int limit;
    /**
     * Window length in milliseconds; the text form gives it in seconds.
     */
    private long interval;
    private long expires;

    private boolean declared;

    private long created;
    private long lastCall;
    private long intervalStart;
    private long intervalEnd;
    /**
     * Calls counted in the current window; malCounter counts refused calls.
     */
    private long limitCounter;
    private long malCounter;
    private int status = KEY_INITIAL;

    public RateLimit() {
        this.created = System.currentTimeMillis();
    }

    public RateLimit(boolean declared, int limit, long interval, long expires) {
        this();
        updateConstraints(declared, limit, interval, expires);
        resetMonitoring();
    }

    public RateLimit(boolean declared, String csv) {
        this();
        updateConstraintsCsv(declared, csv);
        resetMonitoring();
    }

    /**
     * Restarts the window at the current time and clears both counters, but leaves status
     * unchanged.
     */
    public final void resetMonitoring() {
        final long now = System.currentTimeMillis();
        this.moveInterval(now);
        this.lastCall = now;
        this.limitCounter = 0L;
        this.malCounter = 0L;
    }

    /**
     * Reports whether any value differed and so was replaced; it never touches counters or the
     * window.
     */
    public final boolean updateConstraints(boolean declared, int limit, long interval, long expires) {
        boolean modified = (declared != this.declared)
                || (limit != this.limit)
                || (interval != this.interval)
                || (expires != this.expires);
        if (modified) {
            this.declared = declared;
            this.limit = limit;
            this.interval = interval;
            this.expires = expires;
        }
        return modified;
    }

    public final boolean updateConstraints(boolean declared, RateLimit rl) {
        if (null == rl) {
            return false;
        }
        return updateConstraints(declared, rl.limit, rl.interval, rl.expires);
    }

    /**
     * Fields are limit, interval in seconds and expiry date, in that order. For example, "100,60"
     * gives limit 100, interval 60000 ms and expiry VALIDTHRU_2100. Any parse error is rethrown as
     * IllegalArgumentException carrying the input text.
     */
    public final boolean updateConstraintsCsv(boolean declared, String csv) {
        try {
            int limit = 0;
            long interval = 0;
            long expires = 0;

            String[] params = csv.split(",");
            // Fields past the third are ignored, and missing fields stay zero.
            for (int i = 0; i < params.length; i++) {
                String param = params[i].trim();
                switch (i) {
                    case 0:
                        limit = Integer.parseInt(param);
                        break;
                    case 1:
                        interval = Long.parseLong(param) * 1000;
                        break;
                    case 2:
                        expires = DF.get().parse(param).getTime();
                        break;
                }
            }
            // A missing date becomes the far-future date, but only when there are fewer than four
            // fields.
            if (0 == expires && params.length < 4) {
                expires = VALIDTHRU_2100;
            }
            return updateConstraints(declared, limit, interval, expires);

        } catch (Exception e) {
            throw new IllegalArgumentException(csv);
        }
    }

    public final boolean isDeclared() {
        return declared;
    }

    public final long getAge() {
        return System.currentTimeMillis() - created;
    }

    public final long getIdle() {
        return System.currentTimeMillis() - lastCall;
    }

    public final long getMalCounter() {
        return malCounter;
    }

    public final long getIntervalEnd() {
        return intervalEnd;
    }

    public final long getExpires() {
        return expires;
    }

    public final long getLimitCounter() {
        return limitCounter;
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Gives back one counted call and never drops below zero.
     */
    public final void decreaseLimitCounter() {
        if (limitCounter > 0) {
            limitCounter--;
        }
    }

    private final void moveInterval(long now) {
        intervalStart = now;
        intervalEnd = now + interval;
    }

    public final void validate() {
        final long now = System.currentTimeMillis();
        lastCall = now;

        // The first validation opens the window, so a new instance starts counting from its first
        // use.
        if (KEY_INITIAL == status) {
            status = KEY_OK;
            moveInterval(now);
        }

        // A limit of zero or less refuses every call, whatever the other settings are.
        if (limit <= 0) {
            malCounter++;
            status = KEY_UNAUTHORIZED;
            return;
        }

        if (lastCall > expires) {
            malCounter++;
            status = KEY_EXPIRED;
            return;

        } else if (interval <= 0) {
            status = KEY_OK;
            return;
        }

        // A blocked key (rate-limited or DDoS) stays blocked until the window end passes; then it
        // restarts at count 1. Every call made while still blocked adds to malCounter.
        if (KEY_OK != status) {
            if (now > intervalEnd) {
                status = KEY_OK;
                limitCounter = 1;
                malCounter = 0;
                moveInterval(now);

            } else {
                malCounter++;
            }

        } else {
            // Example with limit 3 and interval 60000: calls 1 to 3 pass. A fourth call before
            // intervalEnd blocks the key. If that fourth call comes after intervalEnd, a new
            // window opens instead. The window is not moved while the count stays within the
            // limit.
            if (++limitCounter > limit) {
                if (now < intervalEnd) {
                    status = KEY_RATELIMIT;
                    malCounter++;

                } else {
                    status = KEY_OK;
                    limitCounter = 1;
                    malCounter = 0;
                    moveInterval(now);
                }
            }
        }
    }

    /**
     * Pushes intervalEnd later by the penalty. Because the status is no longer OK, validate keeps
     * refusing calls until the new end passes.
     */
    public final void penalizeDdos(long penalty) {
        status = KEY_DDOS;
        intervalEnd += penalty;
    }

    @Override
    public String toString() {
        return "[" + limit
                + '|' + interval
                + '|' + DF.get().format(new Date(expires))
                + ']';
    }

    /**
     * The field order here must match readFromStream exactly.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeByte(declared ? (byte) 1 : (byte) 0);
        VarNum.writeUnsigned(created, outStream);
        VarNum.writeUnsigned(limit, outStream);
        VarNum.writeUnsigned(interval, outStream);
        VarNum.writeUnsigned(expires, outStream);
        VarNum.writeUnsigned(intervalStart, outStream);
        VarNum.writeUnsigned(intervalEnd, outStream);
        VarNum.writeUnsigned(lastCall, outStream);
        VarNum.writeUnsigned(limitCounter, outStream);
        VarNum.writeUnsigned(malCounter, outStream);
        VarNum.writeUnsigned(status, outStream);
    }

    @Override
    public RateLimit readFromStream(InStream inStream) {
        declared = inStream.readByte() != 0;
        created = VarNum.readUnsigned(inStream);
        // limit was written from an int, so narrowing it back restores the value.
        limit = (int) VarNum.readUnsigned(inStream);
        interval = VarNum.readUnsigned(inStream);
        expires = VarNum.readUnsigned(inStream);
        intervalStart = VarNum.readUnsigned(inStream);
        intervalEnd = VarNum.readUnsigned(inStream);
        lastCall = VarNum.readUnsigned(inStream);
        limitCounter = VarNum.readUnsigned(inStream);
        malCounter = VarNum.readUnsigned(inStream);
        status = (int) VarNum.readUnsigned(inStream);
        return this;
    }
}
