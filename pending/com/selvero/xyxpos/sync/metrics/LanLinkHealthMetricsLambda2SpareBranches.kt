/*
 * A Runnable whose classId picks one action: clearing or refreshing the customer-display
 * presentation, dismissing it, doing nothing, running a registered app-update recovery callback,
 * or launching a block in the update installer's scope. The display actions work entirely through
 * CustomerDisplayManager's shared fields, so they depend on whatever state that object holds when
 * run() executes.
 */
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

/**
 * Spare copy of LanLinkHealthMetricsLambda2's kinds 1-5 and the default branch as the first commit
 * merged them (customer-display presentation refreshes and app-update host recovery); nothing in this
 * build constructs them. Kind 0 (the link-health window flush PosApplicationLambda0 schedules) stands
 * in LanLinkHealthMetricsLambda2.
 */
class LanLinkHealthMetricsLambda2SpareBranches(
    val classId: Int,
) : Runnable {
    /**
     * Each call runs exactly one branch, chosen by classId.
     */
    override fun run() {
        when (classId) {
            // kind 0 stands in LanLinkHealthMetricsLambda2.
            // Clears ownership and blanks the current presentation, if any, without dismissing it.
            1 -> run {
                CustomerDisplayManager.stoppedOwner = null
                CustomerDisplayManager.currentOwner = null
                // The source and rendered payloads both become fresh empty payloads before the
                // presentation is redrawn.
                CustomerDisplayManager.lastSourcePayload = CustomerDisplayPayload()
                val emptyPayload = CustomerDisplayPayload()
                CustomerDisplayManager.lastRenderedPayload = emptyPayload
                CustomerDisplayManager.presentation?.render(emptyPayload)
            }

            2 -> run {
                // Nothing happens while display monitoring is inactive.
                if (!CustomerDisplayManager.displayMonitoringActive) return@run
                // With no cached content mode, the payload is built for COMBINED_CONTENT from the
                // current owner's active payload.
                val payload = CustomerDisplayManager.payloadForMode(
                    CustomerDisplaySettingsStore.cachedMode ?: CustomerDisplayContentMode.COMBINED_CONTENT,
                    CustomerDisplayManager.activePayloadForCurrentOwner(),
                )
                // Only an AD payload is recorded and shown; any other mode leaves the display as
                // it was.
                if (payload.mode != CustomerDisplayMode.AD) return@run
                CustomerDisplayManager.lastRenderedPayload = payload
                val presentation = CustomerDisplayManager.presentation
                // A presentation that exists and is showing is redrawn in place; otherwise a
                // reconnect is started, and lastRenderedPayload is already set for it.
                if (presentation != null && presentation.isShowing) {
                    presentation.render(CustomerDisplayManager.lastRenderedPayload)
                } else {
                    CustomerDisplayManager.reconnectPresentation()
                }
            }

            3 -> run {
                // Dismisses the presentation, passing true to dismissPresentation.
                CustomerDisplayManager.dismissPresentation(true)
            }

            // Kind 4 does nothing.
            4 -> run {}

            // Runs the recovery callback if one is registered; if it is null, nothing happens.
            5 -> runCoreAppUpdateHostRecoveryCheck4()

            else -> run {
                // Every classId without a branch, 0 included, launches this block through
                // Trace.launchIsolated in the install coordinator's scope.
                Trace.launchIsolated(CoreAppUpdateInstallCoordinator.scope, block = `SurfaceKt$Surface$1$3`(2, null, 8))
            }
        }
    }

    /**
     * The null-safe call means an unset callback is skipped without error.
     */
    private fun runCoreAppUpdateHostRecoveryCheck4() {
        CoreAppUpdateHostRecovery.checkAnother?.invoke()
    }
}
