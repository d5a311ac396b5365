package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess

import java.math.BigDecimal

/**
 * quantity may be null; this class applies no default for it.
 */
data class KdsQuantitySlice(
    val itemId: Long,
    val quantity: BigDecimal?,
    val process: OrderGoodsKdsProcess,
)
