/*
 * Fixes a device-control request, serving flag and device profile into a suspend callback taking a
 * file name and SHA-256 value; each call runs validateOrigin before sending the database bootstrap
 * control message.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.order.OrderSyncMessageHandler.Companion.validateOrigin

internal class OrderSyncDatabaseBootstrapLambda(
    private val request: DeviceControlRequestContext,
    private val servingControl: Boolean,
    private val profile: SyncDeviceProfile
) : suspend (String, String) -> Unit {
    override suspend fun invoke(fileName: String, sha256: String) {
        validateOrigin(request, servingControl, profile)
        OrderSyncTaskService.sendDatabaseBootstrapControl(request, fileName, sha256)
    }
}
