/*
 * Runs the follow-up work once a newly assigned device opens its home page. The real-data push
 * service is either stopped or rebound, depending on whether the resolved device access allows the
 * cloud listener. Then pending local device info is scheduled for upload. Before binding,
 * rebindRealDataPush clears the push retry round and wakes the retry coordinator. In this code the
 * binding flag is set back to false only when a bind throws or returns false. runPostRouteTask
 * repeats its check before each of the two steps, using one shop token and generation.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.ordersystem.stop
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.data.order.OrderRefundAuditStoreAction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.ordersystem.realdata.BackendPushRetryCoordinator
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.XLog
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

internal fun rebindRealDataPush(appContext: Context) {
    val context = appContext.applicationContext!!
    // A device whose access forbids the cloud listener gets the push service stopped instead of
    // rebound.
    if (XLog.resolve(context).allowsCloudListener) {
        val serviceContext = context.applicationContext!!
        // Access is resolved a second time on the same application context, and the reject branch
        // logs the device type and host flag before stopping.
        val access = XLog.resolve(serviceContext)
        if (!access.allowsCloudListener) {
            CoreLogger.i(
                "RealDataMqttRefreshService",
                "reject server push start deviceType=${access.deviceType} isHost=${access.isHost}"
            )
            stop(serviceContext)
        } else {
            val retryRound = BackendPushRetryCoordinator.retryRound
            synchronized(retryRound) {
                // The retry map is cleared under its own monitor, so the woken coordinator starts
                // with an empty round.
                retryRound.map.clear()
            }
            BackendPushRetryCoordinator.wake(serviceContext)
            // Only the first caller requests the service binding
            val shouldBind = synchronized(RealDataMqttRefreshService.bindingLock) {
                if (RealDataMqttRefreshService.bindingRequested) {
                    false
                } else {
                    RealDataMqttRefreshService.bindingRequested = true
                    true
                }
            }
            if (shouldBind) {
                // runCatching turns an exception from bindService into a failed result, which is
                // logged just below.
                val bound = runCatching {
                    serviceContext.bindService(
                        Intent(serviceContext, RealDataMqttRefreshService::class.java),
                        RealDataMqttRefreshService.serviceConnection,
                        Context.BIND_AUTO_CREATE
                    )
                }
                bound.exceptionOrNull()?.let { error ->
                    CoreLogger.w(
                        "RealDataMqttRefreshService",
                        "bind real data push service failed: ${error.message.orEmpty()}"
                    )
                }
                // Both a thrown error and a false return land here, because getOrDefault yields
                // false on failure. Resetting the flag lets a later call try to bind again, and
                // the push connection monitors are refreshed because no binding exists.
                if (!bound.getOrDefault(false)) {
                    synchronized(RealDataMqttRefreshService.bindingLock) {
                        RealDataMqttRefreshService.bindingRequested = false
                    }
                    CoreServerPushConnectionMonitor.updateMqttConnected()
                    CoreServerPushConnectionMonitor.updateAliPushConnected()
                    CoreLogger.w("RealDataMqttRefreshService", "bind real data push service returned false")
                }
            }
        }
    } else {
        stop(context)
    }
}

internal fun schedulePendingLocalUpload(appContext: Context) {
    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(appContext)
}

/**
 * After the home page of a newly assigned device opened: the real-data push is bound again and
 * the device's pending local info uploaded, each only while this task is still the current
 * assignment ([generation]) of the shop of [shopToken].
 */
internal fun DeviceAssignmentPostRouteCoordinator.runPostRouteTask(
    generation: Long,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
    appContext: Context,
) {
    // The checker is called before rebinding and again before the upload, so a task that is no
    // longer current is caught even after the rebind has taken time.
    val requireCurrent = OrderRefundAuditStoreAction(generation, shopToken, 4)
    requireCurrent()
    CoreLogger.i("DeviceAssignment", "post route task deviceType=${config.deviceType} token=$shopToken")
    rebindRealDataPush(appContext)
    requireCurrent()
    schedulePendingLocalUpload(appContext)
}
