/*
 * Pairs a device profile with its location as one value.
 */
package com.selvero.xyxpos.sync.model

data class SyncPeer(
    val profile: SyncDeviceProfile,
    val location: SyncDeviceLocation,
)
