/*
 * Builds an updated order bundle step by step: next starts as before, and each call replaces it
 * with an altered copy, so before keeps the loaded state. fees swaps in the tax and additional
 * records, and refreshMealStatus recomputes the order's meal end time.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

class PreparedOrderUpdate(
    val database: CoreRoomDatabase,
    val before: OrderSyncBundle,
) {
    var next = before

    fun fees(records: OrderPreparedFeeRecords) {
        next = next.copy(
            taxRecords = records.taxes,
            additionalRecords = records.additional,
        )
    }

    fun refreshMealStatus(now: String) {
        // With no goods or package items, neither mealEndTime nor updateTime is changed.
        if (next.items.isEmpty() && next.packageItems.isEmpty()) {
            return
        }
        // Goods items supply their operation count, while package items supply their quantity.
        val snapshots = next.items.map {
            OrderMealCompletionPolicy.ItemSnapshot(it.getOperationCount(), it.kdsProcess, it.mealEndTime)
        } + next.packageItems.map {
            OrderMealCompletionPolicy.ItemSnapshot(it.quantity, it.kdsProcess, it.mealEndTime)
        }
        val mealEndTime = OrderMealCompletionPolicy.resolveMealEndTime(now, snapshots)
        next = next.copy(order = next.order.copy(mealEndTime = mealEndTime, updateTime = now))
    }
}
