package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.desk.DeskQueryResult

/**
 * DeskInfoUtil 的桌台查询快照：记下生成时的门店与订单修订号。
 */
class LruCache(
    private val shopId: Long,
    private val orderRevision: Long,
    val cache: DeskQueryResult,
) {
    /** The snapshot is fresh only for the shop and the order revision it was built under. */
    fun isFreshFor(shopId: Long, orderRevision: Long): Boolean =
        this.shopId == shopId && this.orderRevision == orderRevision
}
