/*
 * Groups one order's refund attempt: its payments, observed payment ids, total refund, creation
 * time and an optional completed process id.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderRefundAuditSnapshot(
    val shopId: Long,
    val orderId: Long,
    val attemptId: String,
    val payments: List<OrderRefundAuditPayment>,
    val observedPaymentIds: List<Long>,
    val refundAmount: BigDecimal,
    val createdAtMillis: Long,
    val completedProcessId: Long?
)
