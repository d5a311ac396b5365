/*
 * Describes one row of an order's payment history as a read-only data class with an already signed
 * amount.
 */
package com.selvero.xyxpos.core.data.order

/**
 * Only the ids and confirmedChangeTime accept null; every other field needs a value.
 */
data class OrderPaymentHistoryLine(
    val paymentId: Long?,
    val targetPaymentId: Long?,
    val memberId: Long?,
    val paymentType: String,
    val paymentTypeName: String,
    val signedAmount: java.math.BigDecimal,
    val refunded: Boolean,
    val occurredAt: String,
    val operatorName: String,
    val source: String,
    val reason: String,
    val confirmedChangeAmount: java.math.BigDecimal,
    val confirmedChangeTime: String?,
)
