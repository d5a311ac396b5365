package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarker
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An order written on this device stays marked "sync required" (order_sync_required:<shop>:<order>,
 * its revision) until it is handed to the order task outbox. After a role change and in the
 * recovery sweep, every marker of the shop is handed over by this device's role: the order's
 * committed snapshot is frozen into the outbox for the business peers (on the master) or for the
 * serving master (on a replica) and the marker is cleared, unless the order was marked again
 * meanwhile (the stored revision changed); the outbox replay owns the delivery from then on, and a
 * first send is tried at once (a retryable failure goes back on the outbox retry schedule). An
 * order no longer stored, or with nobody to hand it to, only clears its marker. Corrupt markers
 * are logged and kept. A failing order goes to [handleError] (or the log) and the next one runs.
 */
internal suspend fun OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
    database: CoreRoomDatabase,
    requestContext: DeviceControlRequestContext,
    handleError: ((OrderSyncRequiredMarker, Throwable) -> Unit)?,
) {
    val token = requestContext.token
    val manager = requestContext.manager
    requestContext.requireCurrent()
    val scan = withContext(Dispatchers.IO) {
        OrderSyncRequiredMarkerStore.scan(database, token) { requestContext.requireCurrent() }
    }
    scan.corruptions.forEach { corruption ->
        CoreLogger.e("OrderSyncTaskService", "订单同步标记无效 token=$token marker=$corruption", null)
    }
    for (marker in scan.markers) {
        requestContext.requireCurrent()
        try {
            recoverOrderSyncRequiredMarker(database, requestContext, manager, marker)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            requestContext.requireCurrent()
            handleError?.invoke(marker, error)
                ?: CoreLogger.e("OrderSyncTaskService", "订单同步标记恢复失败 token=$token orderId=${marker.orderId}", error)
        }
    }
}

private suspend fun OrderSyncTaskService.recoverOrderSyncRequiredMarker(
    database: CoreRoomDatabase,
    requestContext: DeviceControlRequestContext,
    manager: com.selvero.xyxpos.sync.MasterSlaveSyncManager,
    marker: OrderSyncRequiredMarker,
) {
    val token = requestContext.token
    val markerKey = OrderSyncRequiredMarkerStore.markerKey(marker.shopId, marker.orderId)
    val clearMarker = {
        ShopDataScope.withUnchanged(token) {
            requestContext.requireCurrent()
            database.coreKeyValueDao().deleteByKeyAndValue(markerKey, marker.revision.toString())
        }
    }
    val config = checkNotNull(localConfig) { "订单同步标记恢复缺少本机配置 token=$token" }
    val coordinator = manager.currentRoleCoordinatorToken()
        ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
    val localSn = currentLocalSn()
    val targets = if (coordinator.leaderSn == localSn) {
        manager.getBusinessPeers().map { it.profile.sn }.filter { it != localSn }.distinct()
    } else {
        listOf(coordinator.leaderSn)
    }
    val bundle = withContext(Dispatchers.IO) {
        LocalTableOrderRepository({ database })
            .loadOrderSyncBundleBatch(listOf(marker.orderId), token, false)
            .bundlesByOrderId[marker.orderId]
    }
    if (bundle == null || targets.isEmpty()) {
        withContext(Dispatchers.IO) { clearMarker() }
        CoreLogger.i(
            "OrderSyncTaskService",
            "订单同步标记无需下发 token=$token orderId=${marker.orderId} stored=${bundle != null} targets=$targets",
        )
        return
    }
    val plan = withContext(Dispatchers.IO) {
        val prepared = prepareOrderSyncPlan(database, token, manager, config, marker.orderId, targets, bundle) {
            requestContext.requireCurrent()
        }
        clearMarker()
        prepared
    }
    val result = sendOrderByDeviceRole(database, manager, marker.orderId, token, plan)
    if (!result.completed && result.retryable) {
        withContext(Dispatchers.IO) { schedulePreparedOrderRetry(database, plan, token) }
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "订单同步标记已交给发件箱 token=$token orderId=${marker.orderId} revision=${marker.revision} result=$result",
    )
}
