/*
 * Single-argument callback whose classId picks the effect. Value 0 stores p1 as
 * waitingForInitialMaster. Any other value stores an AppLanguage, returns entry to
 * WAITING_FOR_NETWORK, reshows the network dialog and asks for a connectivity refresh.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

private class ActivationStateLambda(
    private val activity: ActivationActivity,
    private val classId: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                // The cast throws if p1 is null or not a Boolean.
                activity.waitingForInitialMaster = p1 as Boolean
            }

            else -> {
                activity.pendingActivationLanguage = p1 as AppLanguage
                activity.entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
                activity.networkDialogDismissed = false
                CoreConnectivityMonitor.requestRefresh(activity)
            }
        }
    }
}
