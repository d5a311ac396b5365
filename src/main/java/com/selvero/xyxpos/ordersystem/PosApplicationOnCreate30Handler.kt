/*
 * Routes business messages to the device unbind notice coordinator, passing the shop scope token
 * carried by each message. Both callbacks throw IllegalArgumentException before reaching the
 * coordinator if that token is null.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceUnbindNoticeCoordinator
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PosApplicationOnCreate30Handler(
    private val application: PosApplication,
) : BusinessMessageHandler {
    override suspend fun afterReceiptCommitted(message: BusinessMessage) {
        val scope = message.receivedShopScopeToken ?: throw IllegalArgumentException("Required value was null.")
        val pendingList = DeviceUnbindNoticeCoordinator
        pendingList.resume(
            application,
            scope,
        )
    }

    override suspend fun handle(message: BusinessMessage) {
        val value = message.receivedShopScopeToken ?: throw IllegalArgumentException("Required value was null.")
        val scope = DeviceUnbindNoticeCoordinator
        // The blocking banner is shown on the IO dispatcher, while afterReceiptCommitted resumes
        // notices in the caller's context.
        withContext(Dispatchers.IO) {
            scope.showBlockingBanner(
                application,
                message,
                value,
            )
        }
    }

}
