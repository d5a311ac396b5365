/*
 * Holds what summarize derives: status, net paid total and joined pay types.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderPaymentSummary(
    val status: OrderAggregatePaymentStatus,
    val netPaidAmount: BigDecimal,
    val payTypes: String?
)
