/*
 * Groups the inputs of one settlement change into a single immutable value; the erase config id
 * may be null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSettlementMutationInput(
    val discount: OrderSettlementDiscount,
    val dinerCount: Int,
    val receivedPayments: List<OrderSettlementPaymentLine>,
    val selectedEraseConfigId: Long?,
    val manualAdditionalFeeAmounts: Map<Any, Any>
)
