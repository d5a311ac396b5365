/*
 * Records which holder device owns a payment session on one shop order, and until when.
 */
package com.selvero.xyxpos.sync.payment

data class OrderPaymentSessionLease(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String,
    val holderSn: String,
    val expiresAtMillis: Long
)
