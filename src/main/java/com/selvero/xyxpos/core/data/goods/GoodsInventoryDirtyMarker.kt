/*
 * Names one inventory target by shop, type, id and spec, plus a version.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryDirtyMarker(
    val shopId: Long,
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val version: Int,
)
