package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess

import java.math.BigDecimal

/** Parent row of a KDS notice. */
data class KdsNoticeItem(
    val itemId: Long,
    val detailId: Long,
    val name: String,
    val quantity: BigDecimal,
    val process: OrderGoodsKdsProcess,
    val stallId: Long?,
    val batchCreatedAtMillis: Long?,
    val children: List<KdsNoticeChild>,
)
