package com.selvero.xyxpos.sync.metrics

import androidx.compose.material3.`SurfaceKt$Surface$1$3`
import com.selvero.xyxpos.sync.core.Trace
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import com.selvero.xyxpos.core.update.CoreAppUpdateHostRecovery
import com.selvero.xyxpos.core.update.CoreAppUpdateInstallCoordinator
import com.google.common.base.Preconditions

class LanLinkHealthMetricsLambda2(
    val classId: Int,
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> run {
                val accumulator = LanLinkHealthMetrics.accumulator
                // 在累加器锁内取出当前窗口的全部桶，并以当前时钟开启下一个窗口
                val snapshots = synchronized(accumulator) {
                    // The value from sizeOf ends this window and, through generation, starts the
                    // next, so consecutive windows share a boundary.
                    val endedAtMillis = ((accumulator.sizeOf as Function0<*>).invoke() as Number).toLong()
                    val drained = ArrayList<LanLinkMetricSnapshot>(accumulator.entries.size)
                    for ((key, bucket) in accumulator.entries) {
                        drained.add(
                            LanLinkMetricSnapshot(
                                key, accumulator.generation, endedAtMillis,
                                bucket.samples, bucket.failures, bucket.durationTotalMillis, bucket.durationMaxMillis,
                                bucket.retryAttempts, bucket.queueMaxDepth, bucket.queueMaxActive, bucket.queueRejected,
                                bucket.lastResult
                            )
                        )
                    }
                    // Clearing inside the same lock as the copy keeps other code that locks
                    // accumulator from seeing a half-drained window.
                    accumulator.entries.clear()
                    accumulator.generation = endedAtMillis
                    drained
                }
                // Grouped by localSn so each device's rows land in its own file.
                snapshots.groupBy { it.key.localSn }.forEach { (localSn, values) ->
                    LanLinkHealthMetrics.appendAsyncRows(localSn, values.map { snapshot ->
                        JSONObject().apply {
                            put("type", "WINDOW")
                            put("fromMillis", snapshot.startedAtMillis)
                            put("toMillis", snapshot.endedAtMillis)
                            put("fromTime", LanLinkHealthMetrics.lanMetricLocalTime(snapshot.startedAtMillis))
                            put("toTime", LanLinkHealthMetrics.lanMetricLocalTime(snapshot.endedAtMillis))
                            put("kind", snapshot.key.kind)
                            put("shopId", snapshot.key.shopId)
                            put("localSn", snapshot.key.localSn)
                            put("peerSn", snapshot.key.peerSn)
                            put("address", snapshot.key.address)
                            put("samples", snapshot.samples)
                            put("failures", snapshot.failures)
                            // Zero samples yields 0.0 rather than dividing by zero; 3 failures out
                            // of 40 samples gives 7.5.
                            put("failureRatePercent", if (snapshot.samples == 0L) 0.0 else snapshot.failures * 100.0 / snapshot.samples)
                            // Integer division truncates: 1000 ms over 3 samples gives 333.
                            put("avgDurationMillis", if (snapshot.samples == 0L) 0L else snapshot.durationTotalMillis / snapshot.samples)
                            put("maxDurationMillis", snapshot.durationMaxMillis)
                            put("retryAttempts", snapshot.retryAttempts)
                            put("queueMaxDepth", snapshot.queueMaxDepth)
                            put("queueMaxActive", snapshot.queueMaxActive)
                            put("queueRejected", snapshot.queueRejected)
                            put("lastResult", snapshot.lastResult)
                        }.toJSONString()
                    })
                }
            }

            // Clears ownership and blanks the current presentation, if any, without dismissing it.
            1 -> run {
                CustomerDisplayManager.stoppedOwner = null
                CustomerDisplayManager.currentOwner = null
                CustomerDisplayManager.lastSourcePayload = CustomerDisplayPayload()
                val emptyPayload = CustomerDisplayPayload()
                CustomerDisplayManager.lastRenderedPayload = emptyPayload
                CustomerDisplayManager.presentation?.render(emptyPayload)
            }

            2 -> run {
                // Only refreshes while monitoring is active.
                if (!CustomerDisplayManager.displayMonitoringActive) return@run
                val payload = CustomerDisplayManager.payloadForMode(
                    CustomerDisplaySettingsStore.cachedMode ?: CustomerDisplayContentMode.COMBINED_CONTENT,
                    CustomerDisplayManager.activePayloadForCurrentOwner(),
                )
                // Only AD payloads are pushed here; any other mode leaves the display as it is.
                if (payload.mode != CustomerDisplayMode.AD) return@run
                CustomerDisplayManager.lastRenderedPayload = payload
                val presentation = CustomerDisplayManager.presentation
                // A missing or hidden presentation is reconnected instead of rendered.
                if (presentation != null && presentation.isShowing) {
                    presentation.render(CustomerDisplayManager.lastRenderedPayload)
                } else {
                    CustomerDisplayManager.reconnectPresentation()
                }
            }

            3 -> run {
                // Unlike the release path in LanLinkHealthMetricsLambda1, this dismisses with
                // true.
                CustomerDisplayManager.dismissPresentation(true)
            }

            // classId 4 does nothing.
            4 -> run {}

            5 -> runCoreAppUpdateHostRecoveryCheck4()

            else -> run {
                Trace.launchIsolated(CoreAppUpdateInstallCoordinator.scope, block = `SurfaceKt$Surface$1$3`(2, null, 8))
            }
        }
    }

    private fun runCoreAppUpdateHostRecoveryCheck4() {
        // Does nothing when no check is registered.
        CoreAppUpdateHostRecovery.checkAnother?.invoke()
    }
}
