/*
 * Runs one of two actions chosen by classId against a captured device-control request. Value 0
 * applies a sync role decision: it updates the master communication fields on OrderSyncTaskService
 * under their lock, then notifies OrderSyncBridge of the local role. Any other value captures the
 * backend order recovery source for the request's token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import kotlin.jvm.functions.Function0

internal class OrderSyncTaskServiceLambda97(
    private val context: DeviceControlRequestContext,
    private val decision: SyncRoleDecision,
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (classId) {
            0 -> {
        // Checked before taking the lock, so a stale request changes no shared state.
        context.requireCurrent()
        // Any role other than a confirmed non-host clears the master communication state.
        val communicationConnected =
            synchronized(OrderSyncTaskService.masterCommunicationLock) {
                if (decision.localProfile.isHost != false) {
                    OrderSyncTaskService.currentMasterCommunicationSn = ""
                    OrderSyncTaskService.currentMasterCommunicationConnected = false
                    OrderSyncTaskService.currentMasterSnapshotReady = false
                    // Host or unknown roles yield null, so the bridge receives a null master
                    // connection rather than false.
                    null
                } else {
                    val masterSn = decision.selectedMasterPeer?.profile?.sn.orEmpty()
                    // If the selected master's sn differs from the stored one, the connected and
                    // snapshot flags reset to false; the same sn keeps the existing connected
                    // flag.
                    if (masterSn != OrderSyncTaskService.currentMasterCommunicationSn) {
                        OrderSyncTaskService.currentMasterCommunicationSn = masterSn
                        OrderSyncTaskService.currentMasterCommunicationConnected = false
                        OrderSyncTaskService.currentMasterSnapshotReady = false
                    }
                    OrderSyncTaskService.currentMasterCommunicationConnected
                }
            }
        val masterConnected =
            communicationConnected
        val masterAppVersion =
            decision.selectedMasterPeer?.profile?.appVersion
        // Called outside the lock; the flags passed are whether this device is a POS and whether
        // it is anything other than an ad display.
        OrderSyncBridge.notifyLocalRoleChanged(
            decision.localProfile.isHost,
            decision.localProfile.deviceType == SyncDeviceType.POS,
            masterConnected,
            decision.localProfile.appVersion,
            masterAppVersion,
            decision.localProfile.deviceType != SyncDeviceType.AD_DISPLAY,
            decision.discoveryConfirmed
        )
        Unit
            }
            else -> {
        requireNotNull(context)
        OrderSyncBridge.captureBackendOrderRecoverySource(context.token)
            }
        }
}
