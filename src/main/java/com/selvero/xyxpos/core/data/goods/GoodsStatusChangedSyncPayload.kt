/*
 * Carries one shop's changed status items with a trigger string, the change time in milliseconds
 * and a snapshot version that may be null.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsStatusChangedSyncPayload(
    val shopId: Long,
    val trigger: String,
    val changedAtMillis: Long,
    val items: List<GoodsStatusChangedItem>,
    val snapshotVersion: GoodsStatusSnapshotVersion?,
)
