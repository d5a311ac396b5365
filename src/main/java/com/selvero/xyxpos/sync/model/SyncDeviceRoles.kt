package com.selvero.xyxpos.sync.model

/** Only a cashier POS can be the shop's master. */
fun canServeAsMaster(deviceType: SyncDeviceType): Boolean = deviceType.canServeAsMaster()

/** A device of this type may hold the leader fence (the master role). */
fun canHoldLeaderAuthority(deviceType: SyncDeviceType): Boolean = deviceType.canServeAsMaster()

/** Business data only flows between devices running the same app version. */
fun hasSameAppVersion(local: SyncDeviceProfile, peer: SyncDeviceProfile): Boolean =
    local.appVersion == peer.appVersion
