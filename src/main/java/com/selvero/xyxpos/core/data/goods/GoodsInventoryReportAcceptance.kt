/*
 * Receipt for an accepted inventory report, holding shop, idempotency key, serving master
 * authority and the accepted item identities.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryReportAcceptance(
    val shopId: Long,
    val idempotencyKey: String,
    val authority: GoodsInventoryWriteAuthority.ServingMaster,
    val acceptedItems: ArrayList<GoodsInventoryRemoteSnapshotPolicy.InventoryIdentity>,
)
