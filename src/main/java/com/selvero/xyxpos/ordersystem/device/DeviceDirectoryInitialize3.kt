/*
 * Runs DeviceDirectoryRepository.load on the IO dispatcher, passing the single refreshNames flag
 * for both parameters.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun initializeLoad(refreshNames: Boolean): List<CoreDeviceRuntimeInfo> {
    return withContext(Dispatchers.IO) {
        DeviceDirectoryRepository.load(refreshNames, refreshNames)
    }
}
