package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * What OrderSyncBridge.tableStatusSnapshotAuthorityProvider hands back: the leader fence of the
 * sync manager, when the manager and the fence both belong to the expected shop.
 */
fun OrderSyncTaskService.currentTableStatusSnapshotAuthority(
    expectedShopToken: ShopDataScopeToken,
): TableStatusSnapshotAuthority? =
    syncManager
        ?.takeIf { syncManagerShopId == expectedShopToken.shopId }
        ?.currentRoleCoordinatorToken()
        ?.takeIf { fence -> fence.shopId == expectedShopToken.shopId }
        ?.let { fence ->
            TableStatusSnapshotAuthority(fence.shopId, fence.leaderSn, fence.epoch, fence.leaseId)
        }
