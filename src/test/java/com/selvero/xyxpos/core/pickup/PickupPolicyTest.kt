/*
 * Tests PickupPolicy.canPlay, which decides whether a pickup call may be announced. The call's
 * shop must match the given shop. Without a deadline, the wall-clock age must fall between 0 and
 * 15 000 ms inclusive. With a deadline, the deadline must lie ahead but not too far ahead, and the
 * call must carry something to announce.
 */
package com.selvero.xyxpos.core.pickup

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PickupPolicyTest {

    private fun call(
        shopId: Long = 7L,
        takeNo: String = "A012",
        createdAt: Long = 100_000L,
        deadlineNanos: Long? = null,
    ) = PickupCall(
        id = "call-1",
        shopId = shopId,
        orderId = 55L,
        takeNo = takeNo,
        createdAt = createdAt,
        times = 2,
        splitSequence = 0,
        playbackDeadlineNanos = deadlineNanos,
        deskName = "",
        orderSn = "",
    )

    @Test
    fun callPlaysOnlyForItsShopWithinFifteenSeconds() {
        // 15 000 ms after creation still plays and 15 001 ms does not, so the bound is inclusive.
        assertTrue(PickupPolicy.canPlay(call(), 7L, 100_000L + 15_000L))
        assertFalse(PickupPolicy.canPlay(call(), 8L, 100_001L))
        assertFalse(PickupPolicy.canPlay(call(), 7L, 100_000L + 15_001L))
        // A call from the future (clock moved back) is not played.
        assertFalse(PickupPolicy.canPlay(call(), 7L, 99_999L))
    }

    @Test
    fun deadlineWindowAndCallNumberAreRequired() {
        val now = 1_000_000_000_000L
        // The wall-clock argument is 0, which would count as a call from the future, yet the call
        // plays, so a deadline replaces the age check. Taking now as the base, 5 s ahead plays,
        // while 1 ns past or 16 s ahead does not.
        assertTrue(PickupPolicy.canPlay(call(deadlineNanos = now + 5_000_000_000L), 7L, 0L, now))
        assertFalse(PickupPolicy.canPlay(call(deadlineNanos = now - 1L), 7L, 0L, now))
        assertFalse(PickupPolicy.canPlay(call(deadlineNanos = now + 16_000_000_000L), 7L, 0L, now))
        // Nothing to call: no take number, table, order serial or order id.
        val blank = call().copy(takeNo = "", orderId = 0L)
        assertFalse(PickupPolicy.canPlay(blank, 7L, 100_001L))
    }
}
