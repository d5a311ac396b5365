package com.selvero.xyxpos.ordersystem.device

/**
 * A device record held for the activation and device flows, built in one of several roles
 * ([kind]); [delegate] is the record it holds. As the verified binding (kind 9) it is the
 * [DeviceRemoteInfo] the backend confirmed for this hardware; as the device directory's
 * publication (kind 7) it is the snapshot DeviceDirectoryRepository last published.
 */
class ConnectionPool(val delegate: Any?, val kind: Int) {
    /** The backend's record of this device, as the local binding is built from it. */
    fun toLocalBindingInfo(): DeviceRemoteInfo = delegate as DeviceRemoteInfo

    /** As the device directory's publication (kind 7): the published snapshot, or null. */
    internal val snapshot: DeviceDirectorySnapshot?
        get() = delegate as DeviceDirectorySnapshot?
}
