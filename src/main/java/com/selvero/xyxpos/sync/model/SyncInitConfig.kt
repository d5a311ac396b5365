/*
 * Bundles the local profile and location used to start sync, with peer auto-discovery off unless
 * it is asked for.
 */
package com.selvero.xyxpos.sync.model

data class SyncInitConfig(
    val localProfile: SyncDeviceProfile,
    val localLocation: SyncDeviceLocation,
    val autoDiscoverPeers: Boolean = false
)
