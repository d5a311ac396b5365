package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

/**
 * What [DeviceDirectoryRepository.captureLocalDirectory] read: the confirmed directory rows (null on
 * the host), the stored backend rows (host only), and the check that the read is still current.
 */
internal class DeviceDirectoryLoadSource(
    val confirmed: List<CoreDeviceRuntimeInfo>?,
    val backend: List<CoreDeviceRuntimeInfo>?,
    private val validate: () -> Unit,
) {
    fun requireCurrent() {
        validate()
    }

    /** Lays the backend rows over [devices] and drops the serial numbers pending unbind. */
    fun project(
        devices: List<CoreDeviceRuntimeInfo>,
        pendingUnbindSns: Set<String>,
    ): List<CoreDeviceRuntimeInfo> {
        requireCurrent()
        return mergeBackendDeviceDirectory(backend, devices).filter { it.sn !in pendingUnbindSns }
    }
}
