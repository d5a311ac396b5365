/*
 * Describes an order-level discount; the defaults are type NONE, value zero and no label or
 * reason.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementDiscount(
    val type: OrderSettlementDiscountType = OrderSettlementDiscountType.NONE,
    val value: BigDecimal = BigDecimal.ZERO,
    val label: String? = null,
    val reason: String? = null
)
