/*
 * Records the version accepted for one target and specification.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryAcceptedItemVersion(
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val version: Int,
)
