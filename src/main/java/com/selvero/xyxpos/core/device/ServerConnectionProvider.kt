package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.PosApplication
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadStore

/**
 * What [CoreDeviceOnlineStore] reaches of the application once it is installed at start: the
 * application (whose device runtime snapshot the store loads) and the pending device-purpose
 * records a purpose change is written to.
 */
class ServerConnectionProvider(val application: PosApplication) {
    /** Records [sourceSn]'s purpose change [body] for upload; [requireCurrent] guards the write. */
    suspend fun recordDeviceTypeChange(
        sourceSn: String,
        body: String,
        token: ShopDataScopeToken,
        requireCurrent: () -> Unit,
    ) {
        DeviceTypeUploadStore.record(application, token, sourceSn, body, requireCurrent)
    }
}
