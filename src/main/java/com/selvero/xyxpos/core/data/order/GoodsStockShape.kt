/*
 * Holds stock identifiers, a quantity and a refund count; only refundCount is non-null.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class GoodsStockShape(
    val id: Long?,
    val detailId: Long?,
    val targetId: Long?,
    val specId: Long?,
    val quantity: BigDecimal?,
    val refundCount: BigDecimal
)
