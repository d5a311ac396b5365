package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

// PickupSyncInitialize11 ids 7 and 20 of the first commit: no caller constructs them; they call
// OrderUtil.refreshCommittedTableCaches and OrderSyncTaskService.requestLiveMasterDataFromMasterWithRetry,
// which no file of this build holds.

internal suspend fun refreshCommittedTableCachesForToken() {
    // With no binding token, nothing is refreshed. Otherwise the refresh runs exclusively under
    // restoreGate for that token.
    ShopDataScope.captureTokenOrNull()?.let { token ->
        PosRolePermissionRepository.restoreGate.runExclusive(token) {
            OrderUtil.refreshCommittedTableCaches(token)
        }
    }
}

internal suspend fun requestLiveMasterData() =
    OrderSyncTaskService.requestLiveMasterDataFromMasterWithRetry(
        purpose = com.selvero.xyxpos.sync.order.MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        traceId = "",
        bindingToken = ShopDataScope.captureToken(),
        syncMode = com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode.TABLE_SNAPSHOT,
        distributionScope = com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes.DESK_BASE
    )

