package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.ordersystem.device.MasterSwitchReleaseQueue

/**
 * Ends the preparation of the master switch deviceId (its transaction id) on queue: the id is no
 * longer held in this process and a release round is asked for. The round runs under
 * liveRequest (the background form of sharedRequest, without the caller's execution check), so a
 * switch that failed or was cancelled still has its reservations released.
 */
internal class LanSyncTransportFinishAction(
    private val queue: MasterSwitchReleaseQueue,
    private val deviceId: String,
    private val liveRequest: DeviceControlRequestContext,
    @Suppress("unused") private val sharedRequest: DeviceControlRequestContext,
) : () -> Unit {
    override fun invoke() {
        queue.finish(deviceId, liveRequest)
    }
}
