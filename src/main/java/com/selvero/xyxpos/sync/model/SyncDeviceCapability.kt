package com.selvero.xyxpos.sync.model

/**
 * Protocol features a device announces in its profile; the wire carries the name.
 */
enum class SyncDeviceCapability {
    DEVICE_DIRECTORY_V1,
    DEVICE_TYPE_CHANGE_V2,
    DATABASE_BOOTSTRAP_V3
}
