/*
 * Bundles an order with an optional detail id and sync snapshot.
 */
package com.selvero.xyxpos.core.data.order

data class OrderAppendItemsCommit(
    val order: OrderInfoEntity,
    val detailId: Long?,
    val snapshot: OrderSyncBundle?,
)
