/*
 * Acts as one no-argument function whose result depends on classId. Some ids build fresh Compose
 * state holders, repositories or observation queues. Some read the current shop, device or clock.
 * Others act on shared OrderSyncTaskService state, such as waking outbox replay or clearing task
 * sessions. This class keeps no cache, so each call reads or builds anew.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.message.toBusinessMessageEndpoint
import androidx.compose.runtime.mutableStateOf
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.LocalShopRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.sync.device.DeviceShopObservationQueue
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import io.reactivex.plugins.RxJavaPlugins

/**
 * classId is fixed at construction. Ids outside 0 to 28 fall to the else branch, which returns the
 * same syncManager as id 22.
 */
class DiningQueueSyncLambda(val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (classId) {
        // Referencing the DiningQueueSync object makes the JVM initialize it if it has not been
        // already; the object is discarded and Unit is returned.
        0 -> {
            DiningQueueSync
            Unit
        }
        // Ids 1 to 8 each return a new Compose state holder, starting at null or false, so no two
        // calls share state.
        1 -> mutableStateOf<String?>(null)
        2 -> mutableStateOf<String?>(null)
        3 -> mutableStateOf<String?>(null)
        4 -> mutableStateOf<String?>(null)
        5 -> mutableStateOf(false)
        6 -> mutableStateOf(false)
        7 -> mutableStateOf<String?>(null)
        8 -> mutableStateOf<String?>(null)
        // Monotonic milliseconds from nanoTime, not wall-clock time: 5_000_000_000 ns gives 5000,
        // and only differences between readings mean anything.
        9 -> System.nanoTime() / 1_000_000L
        10 -> {
            // Parses the local device info JSON and reads its sn field; a missing field gives an
            // empty string instead of null.
            val sn = JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
                .getString("sn")
            sn ?: ""
        }
        11 -> OrderSyncBridge.notifyMasterDataImported()
        12 -> {
            BusinessMessageManager.transferableBusinessEventTypes
            Unit
        }
        13 -> ShopDataScope.captureToken()
        14 -> System.nanoTime() / 1_000_000L
        15 -> {
            // Drops all task sessions, retry state and cached task results.
            val receiver = OrderSyncTaskService.taskReceiver
            synchronized(receiver) {
                receiver.sessions.clear()
            }
            OrderSyncTaskService.orderRetryWindow.restart(null)
            val businessMessageManager = OrderSyncTaskService.businessMessageManager
            businessMessageManager.retryWindow.restart(null)
            // Raised only after both retry windows have been restarted with null.
            businessMessageManager.replayRestartRequested.set(true)
            synchronized(OrderSyncTaskService.completedTaskResultLock) {
                OrderSyncTaskService.completedTaskResults.clear()
            }
            OrderSyncTaskService.incompatibleTaskSourceUntilMillis.clear()
            Unit
        }
        16 -> {
            OrderSyncTaskService
            Unit
        }
        17 -> LocalTableOrderRepository()
        18 -> {
            // trySend does not suspend, and its result is ignored.
            OrderSyncTaskService.businessOutboxReplayWakeup.delegate.trySend(Unit)
            Unit
        }
        // Each call builds a new queue bound to the service scope. Its clock matches ids 9 and 14,
        // and stopTimerLoop ignores both of its arguments. Id 20 builds an identical queue.
        19 -> DeviceShopObservationQueue(
            scope = OrderSyncTaskService.scope,
            currentShopIdProvider = { ShopDataScope.currentShopIdOrNull() },
            currentTokenProvider = ShopDataScope::captureTokenOrNull,
            nowMillisProvider = { System.nanoTime() / 1_000_000L },
            isAdmittingTask = { OrderSyncTaskService.isAdmittingTask() },
            isAdmittingMasterWork = { OrderSyncTaskService.isAdmittingMasterWork() },
            cancelTaskTimers = { OrderSyncTaskService.cancelTaskTimers(it) },
            stopTimerLoop = { _, _ -> OrderSyncTaskService.stopTimerLoop() },
        )
        20 -> DeviceShopObservationQueue(
            scope = OrderSyncTaskService.scope,
            currentShopIdProvider = { ShopDataScope.currentShopIdOrNull() },
            currentTokenProvider = ShopDataScope::captureTokenOrNull,
            nowMillisProvider = { System.nanoTime() / 1_000_000L },
            isAdmittingTask = { OrderSyncTaskService.isAdmittingTask() },
            isAdmittingMasterWork = { OrderSyncTaskService.isAdmittingMasterWork() },
            cancelTaskTimers = { OrderSyncTaskService.cancelTaskTimers(it) },
            stopTimerLoop = { _, _ -> OrderSyncTaskService.stopTimerLoop() },
        )
        21 -> LocalShopRepository()
        22 -> OrderSyncTaskService.syncManager
        23 -> OrderSyncTaskService.currentLocalSn()
        24 -> ShopDataScope.currentShopIdOrNull()
        25 -> {
            // A null localConfig and a null deviceType both map to UNKNOWN.
            val deviceType = OrderSyncTaskService.localConfig?.deviceType
            if (deviceType != null) {
                deviceType.toBusinessMessageEndpoint()
            } else {
                BusinessMessageEndpoint.UNKNOWN
            }
        }
        26 -> {
            val expectedShopId = ShopDataScope.currentShopIdOrNull()
            if (expectedShopId != null) {
                val token = ShopDataScope.captureToken()
                // Throws IllegalArgumentException if the shop changed between reading the id and
                // capturing the token, e.g. id 7 read but a token for shop 8.
                require(token.shopId == expectedShopId)
                MasterDataVersionStore.requestVersion(
                    database = CoreDatabaseManager.database,
                    expectedToken = token,
                )
            } else {
                // With no current shop, the version is 0.
                0L
            }
        }
        27 -> ShopDataScope.currentShopIdOrNull()
            ?.let(MasterDataVersionStore::minimumRequestVersion)
            ?: 0L
        28 -> {
            OrderSyncTaskService.businessOutboxReplayWakeup.delegate.trySend(Unit)
            Unit
        }
        else -> OrderSyncTaskService.syncManager
    }
}
