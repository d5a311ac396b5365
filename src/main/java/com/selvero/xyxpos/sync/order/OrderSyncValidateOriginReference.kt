/*
 * Binds a request, serving flag and profile so validateOrigin can be rerun later as a no-argument
 * check.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.order.OrderSyncMessageHandler.Companion.validateOrigin
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile

internal class OrderSyncValidateOriginReference(
    private val request: DeviceControlRequestContext,
    private val servingControl: Boolean,
    private val profile: SyncDeviceProfile
) : () -> Unit {
    override fun invoke() {
        validateOrigin(request, servingControl, profile)
    }
}
