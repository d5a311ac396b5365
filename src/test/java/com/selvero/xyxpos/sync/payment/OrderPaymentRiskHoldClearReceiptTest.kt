/*
 * Checks the rules OrderPaymentRiskHoldClearReceipt enforces when built and when matched against a
 * clearance. The receipt helper builds a valid ordinary receipt for request "req-1": holder
 * "POS-2", session "s-1", payment 88. Each case changes one argument. matches must agree on
 * clearance, holder, session and the authority flag. Construction throws IllegalArgumentException
 * for the malformed combinations tested.
 */
package com.selvero.xyxpos.sync.payment

import android.app.Application
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrderPaymentRiskHoldClearReceiptTest {
    /**
     * The defaults are an ordinary, non-authority receipt for a locally committed payment with
     * remote id 88 and no evidence.
     */
    private fun receipt(
        reason: PaymentCreationRiskHoldClearReason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
        remotePaymentId: Long? = 88L,
        evidence: String? = null,
        holderSn: String? = "POS-2",
        sessionId: String? = "s-1",
        authorityClear: Boolean = false,
    ) = OrderPaymentRiskHoldClearReceipt("req-1", reason, remotePaymentId, evidence, holderSn, sessionId, authorityClear, 1_000L)

    @Test
    fun receiptMatchesOnlyTheSameClearanceAndHolder() {
        val clearance = PaymentCreationRiskHoldClearance("req-1", PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED, 88L)
        // The same clearance, holder, session and authority flag match.
        assertTrue(receipt().matches(clearance, "POS-2", "s-1", false))
        // A different holder does not match.
        assertFalse(receipt().matches(clearance, "POS-3", "s-1", false))
        // An ordinary receipt does not match when an authority clear is asked for.
        assertFalse(receipt().matches(clearance, "POS-2", "s-1", true))
        val authority = receipt(holderSn = null, sessionId = null, authorityClear = true)
        // An authority receipt has no holder or session and matches a request with null holder,
        // null session and authority true.
        assertTrue(authority.matches(clearance, null, null, true))
    }

    @Test
    fun malformedReceiptsAreRefused() {
        // An authority clear never carries the holder session; an ordinary one must.
        assertThrows(IllegalArgumentException::class.java) { receipt(authorityClear = true) }
        // A blank session is refused like a missing one.
        assertThrows(IllegalArgumentException::class.java) { receipt(sessionId = " ") }
        // Expiry needs backend query evidence; a rejected creation has no remote payment.
        assertThrows(IllegalArgumentException::class.java) {
            // Expired-verified with the default null evidence throws.
            receipt(reason = PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Rejected while keeping the default remote payment 88 throws.
            receipt(reason = PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED, evidence = "resp-1")
        }
        // Rejected with no remote payment and with evidence is accepted.
        receipt(reason = PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED, remotePaymentId = null, evidence = "resp-1")
    }
}
