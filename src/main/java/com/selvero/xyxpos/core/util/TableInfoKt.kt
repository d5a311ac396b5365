package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The project code the shrinker merged into Room's TableInfoKt: the desk-cleaning command
 * channel the sync service wires at start (OrderMutationSyncHandler.deskCleaning). It runs the
 * cleaning here or on the master by the order authority; while it is null a clean fails with
 * MASTER_UNAVAILABLE.
 */
object TableInfoKt {
    @Volatile
    @JvmField
    var submit: (suspend (CoreRoomDatabase, DeskCleaningCommand, ShopDataScopeToken) -> Unit)? = null
}
