/*
 * Holds only two nested value types: one for a payment snapshot and one for a refund split result.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 支付方式退款分配策略。
 */
class PaymentRefundAmountPolicy {
    data class PaymentSnapshot(val id: Long, val amount: BigDecimal, val isCash: Boolean)
    data class Result(val refundAmount: BigDecimal, val remainingActualAmount: BigDecimal, val remainingChangeAmount: BigDecimal)
}
