package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * What a MasterSlaveSyncManager reports to the service that owns it: discovered peers, peers of
 * other shops, credential repairs, and each incoming message, which the listener prepares for
 * delivery before the manager has authenticated it.
 */
abstract class MasterSlaveSyncListener(
    /** The manager this listener is bound to. */
    @JvmField val delegate: Any,
) {
    /**
     * tag re-checks that the message's origin is still current (it throws when not); printer
     * delivers the authenticated message.
     */
    class MessageDelivery(
        @JvmField val tag: () -> Unit,
        @JvmField val printer: () -> Unit,
    )

    abstract fun onPeerDiscovered(peer: SyncPeer)

    abstract fun onPeerShopObserved(localShopId: Long, peer: SyncPeer)

    internal abstract fun schedulePeerCredentialRepair(context: DeviceControlRequestContext, peerSn: String)

    abstract fun prepareMessageDelivery(message: SyncMessage): MessageDelivery
}
