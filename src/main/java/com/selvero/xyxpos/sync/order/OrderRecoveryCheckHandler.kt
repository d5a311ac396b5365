/*
 * Verifies recovery of one order by requesting a snapshot recovery with a context captured from
 * the scope token, and returns true only when recovery reports an update and the order then loads
 * locally.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderRecoveryCheckHandler {
    suspend fun check(database: CoreRoomDatabase, orderId: Long, token: ShopDataScopeToken): Boolean {
        val context = OrderSyncTaskService.captureDeviceControlRequest(token)

        val updated = OrderSyncTaskService.recoverOrderSnapshot(database, orderId, context, "ORDER_RECOVERY")
        if(!updated) return false
        val snapshot = LocalTableOrderRepository({ database }).loadOrderById(orderId)
        return snapshot != null
    }
}
