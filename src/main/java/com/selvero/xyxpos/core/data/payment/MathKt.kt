/*
 * Decides from a stored payment creation attempt's own fields whether that attempt may be
 * discarded.
 */
@file:JvmName("MathKt")

package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.payment.PaymentCreationAttemptRecord
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentState
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldStatus

/**
 * True only when the attempt is canceled, its risk hold was released for a rejected remote
 * request, and no remote payment id or result is bound; a cancel whose hold stayed unreleased
 * answers false.
 */
internal fun PaymentCreationAttemptRecord.canDiscardRejectedAttempt(): Boolean =
    intent.state == PaymentCreationIntentState.CANCELED &&
        riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED &&
        riskHoldClearance?.reason == PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED &&
        intent.remotePaymentId == null &&
        remotePayment == null
