package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.sync.model.SyncPeer

// classId 0 removes the peer's KDS device, any other value registers the KDS peer work.
class KdsPeerAction(
    private val context: Context,
    private val peer: SyncPeer,
    private val classId: Int
) : () -> Unit {
    override operator fun invoke() {
        // Only 0 is special. Every other classId, including negatives, registers the peer work.
        when (classId) {
            // The device is removed by the peer's profile serial number.
            0 -> KdsNotice.removeDevice(context, peer.profile.sn)
            else -> OrderSyncTaskService.registerKdsPeerWork(context, peer)
        }
    }
}
