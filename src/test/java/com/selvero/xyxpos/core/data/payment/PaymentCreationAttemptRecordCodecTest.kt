/*
 * Builds a full PaymentCreationAttemptRecord for a QRIS replacement attempt that is already bound
 * to remote payment 42. It then checks that encoding and decoding give back an equal record.
 */
package com.selvero.xyxpos.core.data.payment

import android.app.Application
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A payment creation attempt stored in the key-value ledger reads back as the same record. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentCreationAttemptRecordCodecTest {

    @Test
    fun aRemoteBoundAttemptReadsBackUnchanged() {
        val channel = OrderPaymentChannelSnapshot(5L, null, "QRIS", "QRIS", "SCAN", "QRIS_GW", true, false)
        // The 64-character string fills a field whose full length must survive the round trip.
        val operation = PaymentCreationOperation(
            7L, 11L, 2L, BigDecimal("12.50"), 5L, null, PaymentRequestSource.POS,
            PaymentCreationPurpose.QRIS_REPLACEMENT, 99L, channel, "a".repeat(64),
        )
        // Remote payment 42 matches the remote id held by the intent below.
        val remote = RemotePaymentResult(
            null, 42L, 11L, 7L, null, null, "P42", null, PayStatus.UNPAID, BigDecimal("12.50"),
            "QRIS", "qr", "QRIS", null, null, null, false,
        )
        // The attempt is REMOTE_BOUND with an active risk hold.
        val record = PaymentCreationAttemptRecord(
            operation,
            PaymentCreationIntent("att-1", 7L, 11L, 2L, BigDecimal("12.50"), PaymentCreationIntentState.REMOTE_BOUND, 42L),
            remote,
            PaymentCreationRiskHoldStatus.ACTIVE,
            null,
            false,
            0L,
        )
        val decoded = decodePaymentCreationAttemptRecord(encodePaymentCreationAttemptRecord(record))
        // Equality of the whole record shows that every field, including the nested operation,
        // channel and remote result, survived.
        assertEquals(record, decoded)
        // The decoded record's status is the intent's state, REMOTE_BOUND.
        assertEquals(PaymentCreationIntentState.REMOTE_BOUND, decoded.status)
    }
}
