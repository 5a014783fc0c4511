/*
 * Checks RateLimit, a per-key counter with a request limit per time window, an expiry date and a
 * penalty. The tests call validate and read the status, the counters and the CSV form; one test
 * also writes the counter to a stream and reads it back.
 */
package de.cm.osm2po.service.security;

import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStreamDisk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class RateLimitTest {

    @Test
    void limitWithinWindowThenNewWindow() throws Exception {
        // Two requests per 200 ms window, expiring in 2100.
        RateLimit rl = new RateLimit(true, 2, 200, RateLimit.VALIDTHRU_2100);
        rl.validate();
        rl.validate();
        assertEquals(RateLimit.KEY_OK, rl.getStatus());
        rl.validate();
        assertEquals(RateLimit.KEY_RATELIMIT, rl.getStatus());
        rl.validate();
        // The third and fourth calls are both over the limit, and both are counted.
        assertEquals(2, rl.getMalCounter());
        Thread.sleep(250);
        // After 250 ms a new window opens: this call counts as the first in it, and the over-limit
        // count resets.
        rl.validate();
        assertEquals(RateLimit.KEY_OK, rl.getStatus());
        assertEquals(1, rl.getLimitCounter());
        assertEquals(0, rl.getMalCounter());
    }

    @Test
    void expiredUnauthorizedAndDdos() throws Exception {
        // The expiry lies one millisecond in the past.
        RateLimit expired = new RateLimit(true, 5, 1000, System.currentTimeMillis() - 1);
        expired.validate();
        assertEquals(RateLimit.KEY_EXPIRED, expired.getStatus());

        // A limit of 0 gives unauthorized rather than a rate limit.
        RateLimit zero = new RateLimit(true, "0,60");
        zero.validate();
        assertEquals(RateLimit.KEY_UNAUTHORIZED, zero.getStatus());

        RateLimit ddos = new RateLimit(true, 5, 50, RateLimit.VALIDTHRU_2100);
        ddos.validate();
        // The 1000 ms penalty outlasts the 50 ms window: after 100 ms the status is still DDOS,
        // and after 1100 ms in all it is OK again.
        ddos.penalizeDdos(1000);
        assertEquals(RateLimit.KEY_DDOS, ddos.getStatus());
        Thread.sleep(100); // past the window, not past the penalty
        ddos.validate();
        assertEquals(RateLimit.KEY_DDOS, ddos.getStatus());
        Thread.sleep(1000);
        ddos.validate();
        assertEquals(RateLimit.KEY_OK, ddos.getStatus());
    }

    @Test
    void csv() {
        RateLimit two = new RateLimit(false, " 100, 60 ");
        // Fields are trimmed, and the window is given in seconds and shown in milliseconds. A
        // missing date defaults to 2100-01-01.
        assertEquals("[100|60000|2100-01-01]", two.toString());
        assertEquals(RateLimit.VALIDTHRU_2100, two.getExpires());
        RateLimit three = new RateLimit(true, "7,1,2030-05-06");
        assertEquals("[7|1000|2030-05-06]", three.toString());
        // Passing the same CSV again returns false, since nothing changed.
        assertFalse(three.updateConstraintsCsv(true, "7,1,2030-05-06"));
        assertThrows(IllegalArgumentException.class, () -> new RateLimit(true, "x,1"));
        assertThrows(IllegalArgumentException.class, () -> new RateLimit(true, null));
    }

    @Test
    void csvFromSeveralThreads() throws Exception {
        List<Future<Boolean>> results = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int t = 1; t <= 4; t++) {
            // Each thread parses its own date 2000 times, e.g. 2031-01-11 for t 1; any date that
            // comes back different fails that thread's future.
            String date = "203" + t + "-0" + t + "-1" + t;
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!new RateLimit(true, "1,1," + date).toString().equals("[1|1000|" + date + "]")) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    void streamRoundTripOfEveryField(@TempDir File dir) throws Exception {
        RateLimit rl = new RateLimit(true, 1, 60_000, RateLimit.VALIDTHRU_2100);
        rl.validate();
        // The limit is 1 per minute, so the second call leaves a rate-limit status to be written
        // to the stream.
        rl.validate(); // KEY_RATELIMIT, a negative status
        File f1 = new File(dir, "1"), f2 = new File(dir, "2");
        OutStreamDisk out = new OutStreamDisk(f1);
        rl.writeToStream(out);
        out.close();
        InStreamDisk in = new InStreamDisk(f1);
        RateLimit copy = new RateLimit().readFromStream(in);
        in.close();
        out = new OutStreamDisk(f2);
        copy.writeToStream(out);
        out.close();
        // Writing the copy again gives the same bytes, so every written field was read back into
        // it.
        assertArrayEquals(Files.readAllBytes(f1.toPath()), Files.readAllBytes(f2.toPath()));
        assertEquals(RateLimit.KEY_RATELIMIT, copy.getStatus());
        assertTrue(copy.isDeclared());
        assertEquals(rl.getIntervalEnd(), copy.getIntervalEnd());
        assertEquals(rl.toString(), copy.toString());
    }
}
