/*
 * Resolves one order's terminal lifecycle status for a device control request. A recovery source
 * delegates to the master-side refresh. Otherwise the snapshot is recovered, the request and
 * leader fence are rechecked, and the stored status is returned only if terminal, with VOID as the
 * fallback.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

private suspend fun refreshTerminalOrderStatus(
    validate: () -> Unit,
    source: BackendOrderRecoverySource?,
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken,
    token: ShopDataScopeToken,
    orderId: Long,
): OrderLifecycleStatus? {
    // validate runs before any work, so a throwing check skips both refresh paths.
    validate()
    if (source != null) {
        return OrderSyncTaskService.refreshTerminalOnMaster(
            database = database,
            orderId = orderId,
            recoverySource = source
        )
    }
    val completed = OrderSyncTaskService.recoverOrderSnapshot(
        database = database,
        orderId = orderId,
        context = context,
        source = "ORDER_TERMINAL_REFRESH"
    )
    // Checked after the recovery, so a request or master change during the suspend call throws
    // instead of returning stale data.
    context.requireCurrent()
    if (context.manager.currentRoleCoordinatorToken() != fence) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    if (!completed) return null
    // A stored status that maps to a non-terminal value becomes null here and falls through to the
    // void check.
    val status = database.orderInfoDao()
        .getByIdForShop(orderId, token.shopId)
        ?.orderStatus
        ?.let(KdsStateStore::requireFromStorageValue)
        ?.takeIf { it in OrderLifecycleStatus.terminalStatuses }
    if (status != null) return status
    ShopDataScope.requireUnchanged(token.shopId)
    // A stored void confirmation marks the order as voided.
    val voidConfirmed = database.coreKeyValueDao().getByKey("order_void_confirmed:${token.shopId}:$orderId") != null
    return OrderLifecycleStatus.VOID.takeIf { voidConfirmed }
}
