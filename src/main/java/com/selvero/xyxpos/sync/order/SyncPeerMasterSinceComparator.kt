/*
 * Orders peers by their profile's masterSinceMillis, ascending, the same key the device-profile
 * ordering uses.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncPeer

class SyncPeerMasterSinceComparator : Comparator<SyncPeer> {
    override fun compare(a: SyncPeer, b: SyncPeer): Int {
        return compareValues(a.profile.masterSinceMillis, b.profile.masterSinceMillis)
    }
}
