package com.selvero.xyxpos.pos.diningqueue

import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

private class OrderInfoObserver(
    private val database: CoreRoomDatabase,
    tableNames: Array<String>,
) : InvalidationTracker.Observer("order_info", *tableNames) {
    override fun onInvalidated(tables: Set<String>) {
        // This also fires for the extra tableNames; only an order_info change schedules the marker
        // wakeup.
        if ("order_info" in tables) {
            OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(database, 40L)
        }
    }
}
