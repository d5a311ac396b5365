package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import org.json.JSONObject

/**
 * Asks the host for the shop's current desk statuses (a TABLE_STATUS_SYNC_REQUEST, which the
 * routing sends to host peers); the answer arrives as table-status messages.
 */
suspend fun OrderUtil.requestLatestDeskStatusSnapshot(): CoreBusinessMessageDispatchResult {
    val token = ShopDataScope.captureToken()
    return OrderSyncBridge.dispatchBusinessMessage(
        type = BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
        payload = JSONObject().put("shopId", token.shopId).toString(),
        shopId = token.shopId,
        scopeToken = token,
    )
}
