/*
 * Checks VideoQuota's refill over time, its cap of 50 seconds, and its consume and refund rules;
 * times are in milliseconds.
 */
package it.zentenix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class VideoQuotaTest {
    private val hour = 60L * 60L * 1000L

    @Test fun refillsOneSecondEveryFourHoursUpToTheCap() {
        // From 0 to 9 h, two four-hour steps pass: 10 becomes 12, refilledAt moves to 8 h and the
        // last field records 9 h.
        val refilled = VideoQuota(seconds = 10, refilledAt = 0).advance(9 * hour)
        assertEquals(VideoQuota(12, 8 * hour, 9 * hour), refilled)
        // A clock moved back neither undoes nor repeats the refill.
        assertEquals(refilled, refilled.advance(0))
        assertEquals(VideoQuota(50, 1_000 * hour, 1_000 * hour), refilled.advance(1_000 * hour))
    }

    @Test fun consumeNeedsEnoughSecondsAndRefundStopsAtTheCap() {
        val quota = VideoQuota(seconds = 5, refilledAt = 0)
        // Asking for more than the 5 seconds held throws IllegalStateException; asking for 0
        // throws IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { quota.consume(0, 6) }
        assertThrows(IllegalArgumentException::class.java) { quota.consume(0, 0) }
        assertEquals(1, quota.consume(0, 4).seconds)
        assertEquals(50, VideoQuota(seconds = 48, refilledAt = 0).refund(0, 4).seconds)
    }
}
