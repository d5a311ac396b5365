/*
 * For a fixed manager and peer, kind 0 records a connected address for the peer, and any other
 * kind tests whether a value is a known address.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPeer

// Bundles the peer address lambdas; kind selects which body runs.
class MasterSlaveSyncPeerFunction(
    val manager: MasterSlaveSyncManager,
    val peer: SyncPeer,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        when (kind) {
            0 -> {
                // obj must be a String here; any other type throws ClassCastException, while the
                // other branch returns false.
                manager.peerConnectionRoutes.connected(peer, obj as String)
                return Unit
            }
            else -> return obj is String && manager.`isKnownPeerConnectionAddress`(peer, obj)
        }
    }
}
