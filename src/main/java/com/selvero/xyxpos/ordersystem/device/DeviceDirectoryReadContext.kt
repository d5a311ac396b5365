package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * What [DeviceDirectoryRepository.captureLocalDirectory] read: the confirmed directory rows (null on
 * the host), the stored backend rows (host only), and the check that the read is still current.
 */
class DeviceDirectoryReadContext(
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

/**
 * The whole check of an observed directory read (DeviceDirectoryRepositoryObservedRequireCurrent):
 * the reading coroutine is still active, the shop scope of [token] unchanged, the [directory] read
 * still current, then the caller's own [validateOrigin].
 */
internal fun requireCurrent(
    readingContext: CoroutineContext,
    token: ShopDataScopeToken,
    directory: DeviceDirectoryReadContext,
    validateOrigin: () -> Unit,
) {
    readingContext.ensureActive()
    ShopDataScope.requireUnchanged(token)
    directory.requireCurrent()
    validateOrigin()
}
