/*
 * Pairs an inventory delta request with its inventory rows before and after.
 */
package com.selvero.xyxpos.core.data.goods

internal data class PreparedGoodsInventoryDelta(
    val request: GoodsInventoryDelta,
    val before: GoodsInventoryEntity,
    val after: GoodsInventoryEntity
)
