/*
 * Runs the latest resume action only while waiting for the master, with the connection unblocked
 * and no import running. Otherwise it does nothing.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.device.CoreMasterConnectionState

internal fun resumeWhenMasterReady(
    waitingForMaster: Boolean,
    importRunning: Boolean,
    connection: MutableState<CoreMasterConnectionState>,
    latestResume: MutableState<() -> Unit>
) {
    if (waitingForMaster && !connection.value.blocked && !importRunning) {
        latestResume.value()
    }
}
