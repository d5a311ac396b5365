/*
 * Handles a device-unbind message only while the shop binding captured at receive time is still
 * current, then hands both handling and post-commit work to the unbind handler registered on
 * OrderSyncTaskService.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal class DeviceUnbindMessageHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val sourceToken = requireNotNull(message.receivedShopScopeToken) {
            "解绑通知缺少原接收绑定"
        }
        // 解绑通知只对接收时的店铺绑定生效。
        ShopDataScope.requireUnchanged(sourceToken)
        // If no handler is registered, both methods throw IllegalArgumentException rather than
        // silently dropping the message.
        OrderSyncTaskService.deviceUnbindNoticeHandler?.handle(message)
            ?: throw IllegalArgumentException("解绑通知处理器尚未注册")
    }

    override suspend fun afterReceiptCommitted(
        message: BusinessMessage
    ) {
        OrderSyncTaskService.deviceUnbindNoticeHandler?.afterReceiptCommitted(message)
            ?: throw IllegalArgumentException("解绑通知处理器尚未注册")
    }
}
