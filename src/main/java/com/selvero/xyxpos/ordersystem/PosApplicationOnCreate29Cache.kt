/*
 * Groups several startup callbacks as suspend lambdas, and each instance runs the one branch its
 * classId picks and returns that branch's value as Any?. Most branches refresh or reset state held
 * in shared singletons. The cache resets take the owning object's lock and call its Locked
 * variants, so they stay in step with other code that uses the same lock.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import kotlin.synchronized

// classId selects which of the onCreate callbacks this instance runs.
private class PosApplicationOnCreate29Cache(
    private val classId: Int,
) : suspend () -> Any? {
    /**
     * Ids not listed, including negative ones, fall to the else branch and send the outbox wakeup.
     */
    override suspend fun invoke(): Any? = when (classId) {
        0 -> run {
            // The queue is refreshed only if it is already initialized for the captured shop; if
            // it was initialized for shop 5 and the token says shop 7, it is initialized again.
            val token = ShopDataScope.captureToken()
            if (
                OrderApproveQueueManager.initialized &&
                OrderApproveQueueManager.initializedShopId == token.shopId
            ) {
                OrderApproveQueueManager.refresh()
            } else {
                OrderApproveQueueManager.initialize()
            }
        }

        // Drops every cached order entry (OrderUtil's reset under its lock; no revision is told).
        1 -> synchronized(OrderUtil.cacheLock) { OrderUtil.resetCacheLocked(0L) }
        2 -> CustomerDisplayManager.showIdle()
        3 -> run {
            // The snapshot is cleared in its own locked step, and the shop id is resolved outside
            // the lock; if that lookup fails, the snapshot stays null and no refresh runs.
            synchronized(lock = DeskInfoUtil.cacheLock) {
                DeskInfoUtil.cachedDeskSnapshot = null
            }
            val shopId = ShopDataScope.requireCurrentShopId()
            synchronized(lock = DeskInfoUtil.cacheLock) {
                DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
            }
        }

        4 -> run {
            // The result is the sn of every known device whose deviceId is non-null; only the load
            // holds the lock, and the filtering runs after it is released.
            val context = DeviceDirectoryRepository.context
            val shopId = ShopDataScope.requireCurrentShopId()
            synchronized(lock = CoreDeviceOnlineStore.knownDevicesLock) {
                CoreDeviceOnlineStore.loadKnownDevicesLocked(
                    context = context,
                    shopId = shopId,
                )
            }.filter { device -> device.deviceId != null }
                .map { device -> device.sn }
        }

        // No side effect here; the caller just gets a new AppliedTaskResult built with its default
        // arguments.
        5 -> OrderSyncTaskService.AppliedTaskResult()
        6 -> OrderSyncBridge.notifyInventoryChanged()
        7 -> OrderApproveQueueManager.initialize()
        else -> {
            // trySend does not suspend and its result is ignored, so a wakeup that cannot be
            // delivered is dropped; the explicit Unit becomes this branch's return value.
            OrderSyncTaskService.businessOutboxReplayWakeup.trySend(Unit)
            Unit
        }
    }

}
