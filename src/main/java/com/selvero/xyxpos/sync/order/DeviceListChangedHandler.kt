/*
 * Handles a device-list-changed business message by passing it to OrderSyncTaskService, together
 * with the current sync manager and the shop scope token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

object DeviceListChangedHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val manager = OrderSyncTaskService.syncManager
        val token = ShopDataScope.captureTokenOrNull()
        // If there is no sync manager or no scope token, the message is dropped without any error.
        if (manager != null && token != null) {
            OrderSyncTaskService.handleDeviceListChanged(message, manager, token)
        }
    }
}
