/*
 * Checks AlarmPolicy's limits to the millisecond: expiry comes exactly two hours after the due
 * time, and retries stop after three missed rounds or when the retry would fall past expiry.
 */
package app.prinedex.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmPolicyTest {
    private static final long DUE = 1_800_000_000_000L, TWO_HOURS = 7_200_000L, FIVE_MINUTES = 300_000L;

    @Test
    public void expiresTwoHoursAfterItsDueTime() {
        assertFalse(AlarmPolicy.expired(DUE, DUE + TWO_HOURS));
        assertTrue(AlarmPolicy.expired(DUE, DUE + TWO_HOURS + 1));
    }

    @Test
    public void retriesThreeTimesFiveMinutesOnButNotPastTheExpiry() {
        assertEquals(DUE + FIVE_MINUTES, AlarmPolicy.retryAt(DUE, DUE, 2));
        assertEquals(0L, AlarmPolicy.retryAt(DUE, DUE, 3));
        // Here last plus five minutes lands exactly on the expiry limit, which expired() still
        // allows, so starting one millisecond later gets 0.
        long last = DUE + TWO_HOURS - FIVE_MINUTES;
        assertEquals(last + FIVE_MINUTES, AlarmPolicy.retryAt(DUE, last, 0));
        assertEquals(0L, AlarmPolicy.retryAt(DUE, last + 1, 0));
    }
}
