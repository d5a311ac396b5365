/*
 * Pins down which decision BackendOrderProjectionPolicy.decideSnapshot returns. Each case pairs a
 * stored and an incoming order flow value, at a new or the same revision, with digests that differ
 * or match.
 */
package com.selvero.xyxpos.core.data.order

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendOrderProjectionPolicyTest {

    /**
     * The digests default to the differing values a and b. Passing x and x makes them match.
     */
    private fun decide(sameRevision: Boolean, stored: String?, incoming: String?, storedDigest: String? = "a", incomingDigest: String = "b") =
        BackendOrderProjectionPolicy.decideSnapshot(storedDigest, incomingDigest, sameRevision, stored, incoming)

    @Test
    fun sameRevisionNeverReopensAClosedOrderButTakesTheMoveToClosed() {
        // A new revision is applied even when it moves SETTLE back to INIT.
        assertEquals(BackendSameRevisionDecision.APPLY_NEW, decide(false, "SETTLE", "INIT"))
        // At the same revision with differing digests, going from SETTLE back to PAY is treated as
        // stale.
        assertEquals(BackendSameRevisionDecision.IGNORE_STALE, decide(true, "SETTLE", "PAY"))
        // With the digests matching, a same-revision move from PAY to SETTLE, or from SETTLE on to
        // RETURN, is applied as newer.
        assertEquals(BackendSameRevisionDecision.APPLY_NEWER, decide(true, "PAY", "SETTLE", "x", "x"))
        assertEquals(BackendSameRevisionDecision.APPLY_NEWER, decide(true, "SETTLE", "RETURN", "x", "x"))
        // SETTLE to VOID with matching digests counts as no change.
        assertEquals(BackendSameRevisionDecision.UNCHANGED, decide(true, "SETTLE", "VOID", "x", "x"))
        // The same flow value with a different digest is a refresh. With a matching digest it is
        // unchanged.
        assertEquals(BackendSameRevisionDecision.APPLY_REFRESH, decide(true, "PAY", "PAY"))
        assertEquals(BackendSameRevisionDecision.UNCHANGED, decide(true, "PAY", "PAY", "x", "x"))
    }
}
