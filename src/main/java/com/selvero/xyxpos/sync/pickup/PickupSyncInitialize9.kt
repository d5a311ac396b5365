package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.ordersystem.device.DeviceDirectoryRepository
import com.selvero.xyxpos.sync.diningqueue.loadDiningQueueScreens
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.loadDiningQueueBoardView
import com.selvero.xyxpos.sync.order.loadDiningQueueView

import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The suspend lambdas the application installs at startup, chosen by id: 0 saves the pickup
 * screens (PickupRuntime.saveScreens), 6 the device-directory refresh loop launched on the
 * application scope, 19/20/21 the dining-queue reads from the master (view, board, customer
 * screens; CollectionsKt__IterablesKt.remoteRead/readBoard/listScreens), 23 (and any other id)
 * the pickup auto-call rule (PickupRuntime.saveAutoCallRule). arity and completion are the
 * compiled lambda's and take no part. The first commit's other steps stand in
 * PickupSyncInitialize9SpareSteps (pending/).
 */
class PickupSyncInitialize9<P, R>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (P) -> R {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(p1: P): R = when (id) {
        0 -> saveScreensFromList(p1 as List<PickupScreenConfig>)
        6 -> deviceDirectoryLoop(p1 as CoroutineScope)
        19 -> loadDiningQueueView(p1 as ShopDataScopeToken)
        20 -> loadDiningQueueBoardView(p1 as ShopDataScopeToken)
        21 -> loadDiningQueueScreens(p1 as ShopDataScopeToken)
        else -> requestAutoRule(p1 as String)
    } as R

    companion object {
    suspend fun saveScreensFromList(screens: List<PickupScreenConfig>) {
        PickupSync.request(requestId = "screens", screens = screens)
    }

    suspend fun requestAutoRule(autoRule: String) {
        PickupSync.request(requestId = "autoRule", autoCallRule = autoRule)
    }

    // Once the first frame is shown, refreshes the device directory every 3 seconds.
    suspend fun deviceDirectoryLoop(scope: CoroutineScope) {
        // The loop does no work until the startup destination frame has been drawn.
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        while (scope.isActive) {
            runCatching {
                val state = OrderSyncTaskService.currentLocalRuntimeState()
                // isHost is nullable, so an unknown role counts as not host and skips the master
                // snapshot.
                if (state != null && state.roleReady && state.isHost == true) {
                    DeviceDirectoryRepository.masterSnapshot(
                        ShopDataScope.captureToken(),
                        false,
                    )
                }
                val directDevices = OrderSyncTaskService.directlyReachableDevices()
                // Notify only when the reachable set actually changed, so listeners are not woken
                // every 3 seconds.
                if (DeviceDirectoryRepository.lastDirectDevices != directDevices) {
                    DeviceDirectoryRepository.lastDirectDevices = directDevices
                    CoreDeviceDirectory.notifyChanged()
                }
            }.onFailure {
                // Rethrow cancellation so runCatching does not swallow it; otherwise the loop
                // would keep running after its scope is cancelled.
                if (it is CancellationException) {
                    throw it
                }
                CoreLogger.e("DeviceDirectory", "整理设备资料失败", it)
            }
            // The delay sits outside runCatching, so a failed pass still waits 3 seconds before
            // retrying, and cancellation during the wait ends the loop.
            delay(3_000)
        }
    }
    }
}
