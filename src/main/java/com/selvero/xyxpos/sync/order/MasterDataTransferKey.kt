/*
 * Identifies a master data transfer between two distinct nodes for one shop scope, validated at
 * construction.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

data class MasterDataTransferKey(
    val shopToken: ShopDataScopeToken,
    val sourceSn: String,
    val targetSn: String,
    val syncMode: MasterDataSyncMode,
    val manualRequestId: String?
) {
    init {
        // Any failed check throws IllegalArgumentException, so every constructed key has a
        // positive shopId, a non-negative generation and distinct non-blank node names.
        require(shopToken.shopId > 0) { "Master data transfer requires a positive shopId" }
        require(shopToken.generation >= 0) { "Master data transfer requires a valid shop generation" }
        require(sourceSn.isNotBlank()) { "Master data transfer requires a source node" }
        require(targetSn.isNotBlank()) { "Master data transfer requires a target node" }
        require(sourceSn != targetSn) { "Master data transfer source and target must differ" }
    }
}
