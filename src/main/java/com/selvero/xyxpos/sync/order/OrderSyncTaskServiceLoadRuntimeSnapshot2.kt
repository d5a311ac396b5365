/*
 * Runs the order-sync service's startup and background tasks, each as a separate suspend call.
 * These load the runtime snapshot, bind the system API after the first frame, report the backend
 * host, watch the master connection, retry pushes and load the background. The reporting and retry
 * tasks share a pattern built on a requested flag and a running flag. A request made during a pass
 * causes another pass instead of being lost, and the running flag is always cleared at the end.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.coroutine.collectIsolated
import android.content.Context
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.sysapi.SysApiManager
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.runBackendHostReportRound
import com.selvero.xyxpos.ordersystem.realdata.BackendPushRetryCoordinator
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class OrderSyncTaskServiceLoadRuntimeSnapshot2(private val context: Context) : suspend (CoroutineScope) -> Unit {

    /** The task kind launched as a coroutine body, in the order the header lists them (0 to 5). */
    private var kind: Int = 0

    constructor(context: Context, completion: Continuation<*>?, kind: Int) : this(context) {
        this.kind = kind
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> loadSnapshot()
            1 -> bindAfterFrame()
            2 -> reportBackendHost()
            3 -> watchMasterConnection()
            4 -> retryPush()
            else -> loadBackground()
        }
    }

    suspend fun loadSnapshot(): SyncRuntimeSnapshot {
        // The application context is stored, not the given one, so the shared field keeps no
        // short-lived context; it is set before the two calls below.
        OrderSyncTaskService.applicationContext = context.applicationContext
        OrderSyncTaskService.ensureManager()
        return OrderSyncTaskService.buildRuntimeSnapshot()
    }

    suspend fun bindAfterFrame() {
        // Binding waits for the startup destination frame and then a further 500 ms.
        CoreFirstFrameGate.awaitStartupDestinationFrame()
        delay(500L)
        SysApiManager.getInstance(context).bind(-1L, null)
    }

    suspend fun reportBackendHost() {
        try {
            do {
                // The flag is cleared before latestReason is read. A request that sets it during
                // the round makes the loop run again with the newer reason.
                DeviceBackendHostReporter.reportRequested.set(false)
                val latestReason = DeviceBackendHostReporter.latestReason
                runBackendHostReportRound(
                    { DeviceBackendHostReporter.reportLatestCurrentServingHost(context, latestReason) },
                    { failure -> CoreLogger.e("DeviceBackendHostReporter", "后台 Host 上报失败 reason=$latestReason", failure) },
                    // The wait between attempts.
                    { delayMillis -> delay(delayMillis) }
                )
            } while (DeviceBackendHostReporter.reportRequested.get())
        } finally {
            // Clearing this in finally marks the reporter idle even when a round throws or is
            // cancelled.
            DeviceBackendHostReporter.reportRunning.set(false)
            // A request that arrived while finishing starts a new round.
            if (DeviceBackendHostReporter.reportRequested.get()) {
                DeviceBackendHostReporter.schedule(context, DeviceBackendHostReporter.latestReason)
            }
        }
    }

    suspend fun watchMasterConnection() {
        // Suspends for as long as the connected state is being collected: each time the master
        // connection is up, the pending local device uploads (type, unbind) are scheduled.
        OrderSyncBridge.masterCommunicationConnectedState.collectIsolated { connected ->
            if (connected == true) DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(context, true)
        }
    }

    suspend fun retryPush() {
        try {
            do {
                // Same pattern as reportBackendHost: a request raised during runRetryLoop makes
                // the loop repeat.
                BackendPushRetryCoordinator.runnerRequested.set(false)
                BackendPushRetryCoordinator.runRetryLoop(context)
            } while (BackendPushRetryCoordinator.runnerRequested.get())
        } finally {
            BackendPushRetryCoordinator.runnerRunning.set(false)
            // Unlike reportBackendHost, it wakes a new runner only while this coroutine is still
            // active, so a cancelled runner does not restart itself.
            if (currentCoroutineContext().isActive && BackendPushRetryCoordinator.runnerRequested.get()) {
                BackendPushRetryCoordinator.wake(context)
            }
        }
    }

    suspend fun loadBackground() {
        AppBackgroundStore.load(context)
    }
}
