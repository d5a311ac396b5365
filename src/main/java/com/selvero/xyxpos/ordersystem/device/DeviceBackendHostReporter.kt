/*
 * Uploads the device list to the backend when this device is the serving POS host, folding
 * repeated requests into one background loop. schedule records the latest reason and a request
 * flag, and only the caller that flips reportRunning launches a coroutine on the IO scope; that
 * coroutine keeps calling reportLatestCurrentServingHost while new requests keep arriving. Each
 * report builds a key from the shop scope, binding generation, device serial and role, and skips
 * the upload when the confirmation state already marks that key as done. After a successful
 * upload, the key is marked done only if the key and the observed deadline are unchanged.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.media.CoreVideoStartupTimeout
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object DeviceBackendHostReporter {
    private val reportScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceBackendHostReporter"))
    /**
     * True while a report coroutine is active, so concurrent schedule calls start at most one
     * loop.
     */
    internal val reportRunning = AtomicBoolean(false)
    internal val reportRequested = AtomicBoolean(false)
    private val confirmation = CoreVideoStartupTimeout()

    @Volatile
    internal var latestReason: String = "role_changed"

    fun schedule(context: Context, reason: String) {
        val appContext = context.applicationContext
        // Runs before the running check, so every call passes the current key (possibly null) to
        // the confirmation state, flagged true only for the serving_master_conflict reason.
        confirmation.observe(
            currentKey(),
            reason == "serving_master_conflict"
        )
        latestReason = reason
        reportRequested.set(true)
        if (!reportRunning.compareAndSet(false, true)) return
        reportScope.launch {
            // Failures end the loop and are logged, and reportRunning is always reset.
            runCatching {
                // getAndSet clears the flag before each report, so a request made during an upload
                // triggers one more pass.
                while (reportRequested.getAndSet(false)) {
                    reportLatestCurrentServingHost(appContext, latestReason)
                }
            }.onFailure { error ->
                CoreLogger.i(
                    "DeviceBackendHostReporter",
                    "后台 Host 上报失败 reason=$latestReason error=$error"
                )
            }
            reportRunning.set(false)
            // Covers a request set after the last getAndSet but before reportRunning was cleared,
            // which would otherwise never be reported.
            if (reportRequested.get()) {
                schedule(appContext, latestReason)
            }
        }
    }

    internal suspend fun reportLatestCurrentServingHost(context: Context, reason: String) {
        val localIsHost = OrderSyncTaskService.currentLocalIsHost()
        val localDeviceType = OrderSyncTaskService.currentLocalDeviceType()
        // A null isHost counts as not host, and only a POS device can serve.
        val isBackendServingHost = localIsHost == true && localDeviceType == SyncDeviceType.POS
        if (!isBackendServingHost) {
            CoreLogger.i(
                "DeviceBackendHostReporter",
                "跳过后台 Host 上报 isHost=$localIsHost type=$localDeviceType reason=$reason"
            )
            return
        }
        val key = currentKey() ?: return
        var isConfirmed = false
        val deadline = confirmation.observe(key, false)
        // Skip the upload when the report for this key is already confirmed.
        synchronized(confirmation) {
            isConfirmed = deadline == confirmation.deadlineMillis && confirmation.prepared
        }
        if (isConfirmed) return

        val uploadResult = DeviceRemoteRepository.uploadFullDeviceList(context)
        // Any change to shop, binding generation, serial or role during the upload leaves the new
        // key unconfirmed.
        if (uploadResult == null || currentKey() != key) return
        synchronized(confirmation) {
            if (deadline == confirmation.deadlineMillis &&
                (confirmation.pausedAtMillis as BackendHostConfirmationKey?) != null
            ) {
                confirmation.prepared = true
            }
        }
        CoreLogger.i(
            "DeviceBackendHostReporter",
            "后台 Host 上报确认 isHost=$localIsHost host=${localIsHost == true} reason=$reason"
        )
    }

    /**
     * Returns null unless a shop token exists, the runtime role is ready and the device is a POS
     * host, so the key changes whenever any of its fields does.
     */
    private fun currentKey(): BackendHostConfirmationKey? {
        val shopDataScope = ShopDataScope.captureTokenOrNull() ?: return null
        val runtime = OrderSyncTaskService.currentLocalRuntimeState() ?: return null
        if (!runtime.roleReady) return null
        val deviceType = runtime.deviceType
        val isHost = runtime.isHost == true && deviceType == SyncDeviceType.POS
        if (!isHost) return null
        return BackendHostConfirmationKey(
            shopDataScope,
            ShopDataScope.bindingGenerationState.value,
            DeviceIdentifierUtils.cachedDeviceSn(),
            deviceType,
            isHost
        )
    }
}
