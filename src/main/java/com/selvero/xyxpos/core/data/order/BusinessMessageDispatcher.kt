package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Sends one business message through the LAN sync for OrderSyncBridge.dispatchBusinessMessage.
 * A null result counts as an empty dispatch.
 */
interface BusinessMessageDispatcher {
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        payload: String?,
        orderId: Long?,
        tableId: Long?,
        businessKey: String?,
        shopId: Long,
        scopeToken: ShopDataScopeToken?,
        database: CoreRoomDatabase?,
        validateExecution: (() -> Unit)?,
    ): CoreBusinessMessageDispatchResult?
}
