/*
 * Startup callbacks that return nothing, with classId picking the action: 0 does nothing, 1
 * schedules the pending local device upload, and 2 and 3 schedule a backend host report under
 * different trigger strings. Any other id queues a master-data refresh for a role promotion. That
 * refresh needs the current data origin to be captured first, and the callback throws if the
 * refresh is not accepted.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.realdata.ManualStoreConfigurationSync
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.EmptyCoroutineContext

// classId selects which of the onCreate callbacks this instance runs.
internal class PosApplicationOnCreate29Sync(
    private val application: PosApplication,
    private val classId: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        when (classId) {
            0 -> Unit

            1 -> DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(application)

            2 -> DeviceBackendHostReporter.schedule(
                application,
                "network_reconnected",
            )

            3 -> DeviceBackendHostReporter.schedule(
                application,
                "local_role_changed",
            )

            else -> if (CoreConnectivityMonitor.state.value.connected != false) {
                // This runs when connected is true or null, so an unknown connectivity state still
                // goes ahead; tasks is always empty, so the log shows tasks=[] and enqueueCaptured
                // gets no task entries.
                val tasks = emptyList<Nothing>()
                // Nothing is queued when the current data origin cannot be captured.
                val accepted = run {
                    val origin: MasterDataRefreshOrigin = try {
                        ManualStoreConfigurationSync.capture(EmptyCoroutineContext)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        CoreLogger.e(
                            "RealDataSyncService",
                            "主数据入队原来源不可用 trigger=role_promotion tasks=$tasks",
                            e,
                        )
                        // Leaves only the run block with false, so the check below still fails
                        // after the capture error is logged.
                        return@run false
                    }
                    // Its return value becomes accepted; each invocation passes a new random UUID
                    // string.
                    ManualStoreConfigurationSync.enqueueCaptured(
                        application,
                        tasks,
                        "role_promotion",
                        origin,
                        UUID.randomUUID().toString(),
                    )
                }
                // Throws IllegalStateException if accepted is false, whether the capture failed or
                // enqueueCaptured returned false.
                check(accepted) { "角色提升主数据任务未被系统接收" }
            }
        }
    }

}
