/*
 * Records one target, identified by its type and id, and whether it is enabled.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsStatusChangedItem(
    val targetType: GoodsStatusTargetType,
    val targetId: Long,
    val enabled: Boolean,
)
