@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierProjection
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import org.json.JSONArray

/**
 * A risk hold takes priority for the holder, but the session id comes from the hold whenever a
 * hold exists, even a null one, with no fallback to the lease. riskHoldActive is true
 * exactly when a hold is present. The lease expiry always comes from the lease, and all request
 * fields are null without a payment request.
 */
internal fun OrderPaymentSessionLeaseState.toMutationBarrierProjection(): OrderPaymentMutationBarrierProjection {
    val request = paymentRequest
    val hold = riskHold
    val currentLease = lease
    return OrderPaymentMutationBarrierProjection(
        shopId = shopId,
        orderId = orderId,
        stateVersion = version,
        holderSn = hold?.holderSn ?: currentLease?.holderSn,
        sessionId = if (hold != null) hold.sessionId else currentLease?.sessionId,
        leaseExpiresAtMillis = currentLease?.expiresAtMillis,
        frozenOrder = request?.frozenOrder,
        riskHoldActive = hold != null,
        riskRequestFingerprint = hold?.requestFingerprint,
        riskClientRequestId = hold?.clientRequestId,
        requestedAmount = request?.requestedAmount,
        amountMode = request?.amountMode,
        currencyScale = request?.currencyScale,
        currencyCalculation = request?.currencyCalculation,
        requestedMinorUnit = request?.requestedMinorUnit,
        remainingMinorUnit = request?.remainingMinorUnit,
        riskRemotePaymentId = hold?.remotePaymentId
    )
}

/**
 * A null array gives an empty set. Entries are trimmed, blank ones are dropped, and duplicates
 * collapse because the result is a set.
 */
private fun JSONArray?.toStringSet(): Set<String> {
    if (this == null) return emptySet()
    val array = this
    return buildSet {
        for (index in 0 until array.length()) {
            array.optString(index)
                .trim()
                .takeIf(String::isNotBlank)
                ?.let { add(it) }
        }
    }
}
