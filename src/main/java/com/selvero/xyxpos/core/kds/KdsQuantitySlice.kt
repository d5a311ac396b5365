package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess

import java.math.BigDecimal

/**
 * One item's quantity in one KDS process, as KdsNotice.removals takes it.
 */
data class KdsQuantitySlice(
    val itemId: Long,
    val quantity: BigDecimal,
    val process: OrderGoodsKdsProcess,
)
