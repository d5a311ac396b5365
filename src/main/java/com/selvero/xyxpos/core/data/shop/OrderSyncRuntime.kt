package com.selvero.xyxpos.core.data.shop

import androidx.room.RoomDatabase
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.concurrent.Callable

/** Clearing the order data against the readers of the cached order state. */
object OrderSyncRuntime {

    /** Returns once no reader holds the order cache lock (readers take it around each read). */
    fun awaitReaders() {
        synchronized(OrderUtil.cacheLock) {}
    }

    /**
     * Waits for the readers, then runs [transaction] in one transaction of [database] while the
     * shop scope is still [token].
     */
    fun runClearTransaction(
        database: RoomDatabase,
        token: ShopDataScopeToken,
        readBarrier: () -> Unit,
        transaction: () -> Unit,
    ) {
        readBarrier()
        database.runInTransaction(Callable {
            ShopDataScope.requireUnchanged(token)
            transaction()
        })
    }
}
