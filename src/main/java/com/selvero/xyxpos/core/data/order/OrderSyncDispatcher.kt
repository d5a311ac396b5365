package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Hands a committed order to the LAN order sync. Returns false when the order was not taken, so
 * OrderSyncBridge reports the commit as not dispatched.
 */
fun interface OrderSyncDispatcher {
    fun onOrderChanged(orderId: Long, database: CoreRoomDatabase, shopToken: ShopDataScopeToken): Boolean
}
