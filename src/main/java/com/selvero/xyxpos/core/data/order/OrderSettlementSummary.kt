/*
 * Immutable snapshot of an order's settlement totals as BigDecimal amounts, together with the bill
 * and received rows, the fee detail maps and the money calculation context it carries.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * As a data class, equality and copy cover every field; additionalFeeDetails is a LinkedHashMap,
 * so it iterates in insertion order.
 */
data class OrderSettlementSummary(
    val orderedItemCount: Int,
    val orderedItemAmount: BigDecimal,
    val originalAmount: BigDecimal,
    val itemDiscountAmount: BigDecimal,
    val orderDiscountAmount: BigDecimal,
    val discountAmount: BigDecimal,
    val discountedAmount: BigDecimal,
    val serviceFeeAmount: BigDecimal,
    val additionalFeeAmount: BigDecimal,
    val taxAmount: BigDecimal,
    val amountBeforeErase: BigDecimal,
    val eraseAmount: BigDecimal,
    val totalDueAmount: BigDecimal,
    val receivedAmount: BigDecimal,
    val remainingAmount: BigDecimal,
    val billRows: List<OrderSettlementFeeLine>,
    val receivedRows: List<OrderSettlementPaymentLine>,
    val taxFeeDetails: Map<Long, Pair<String, BigDecimal>>,
    val additionalFeeDetails: LinkedHashMap<Long, Pair<String, BigDecimal>>,
    val money: OrderMoneyCalculationContext
)
