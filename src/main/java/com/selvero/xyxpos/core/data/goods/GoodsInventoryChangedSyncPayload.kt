package com.selvero.xyxpos.core.data.goods

/**
 * Each item also carries its own shopId, and nothing here checks that it matches this one.
 */
data class GoodsInventoryChangedSyncPayload(
    val shopId: Long,
    val trigger: String,
    val schemaVersion: Int,
    val items: ArrayList<GoodsInventoryDirtyMarker>,
)
