package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/** Only a cashier POS can be the shop's master. */
fun canServeAsMaster(deviceType: SyncDeviceType): Boolean = deviceType.canServeAsMaster()

/** A device of this type may hold the leader fence (the master role). */
fun canHoldLeaderAuthority(deviceType: SyncDeviceType): Boolean = deviceType.canServeAsMaster()

/** Business data only flows between devices running the same app version. */
fun hasSameAppVersion(local: SyncDeviceProfile, peer: SyncDeviceProfile): Boolean =
    local.appVersion == peer.appVersion

/** The backend device purpose a device of this type runs under (its names for the same kinds of device). */
fun SyncDeviceType.toBackendDevicePurpose(): BackendDeviceType = when (this) {
    SyncDeviceType.POS, SyncDeviceType.CASHIER, SyncDeviceType.LEADER -> BackendDeviceType.CASHIER
    SyncDeviceType.SUB_DEVICE, SyncDeviceType.KDS, SyncDeviceType.KITCHEN, SyncDeviceType.KITCHEN_DISPLAY -> BackendDeviceType.KDS
    SyncDeviceType.SERVER -> BackendDeviceType.SERVER
    SyncDeviceType.ORDER_KIOSK, SyncDeviceType.ORDERING, SyncDeviceType.ORDER_MENU -> BackendDeviceType.SELF_SERVICE
    SyncDeviceType.AD_DISPLAY, SyncDeviceType.AD, SyncDeviceType.ADVERTISEMENT -> BackendDeviceType.AD
    SyncDeviceType.DINING_QUEUE, SyncDeviceType.DINING_QUEUE_TERMINAL -> BackendDeviceType.DINING_QUEUE
    SyncDeviceType.MOBILE_STORE -> BackendDeviceType.WAITER
}
