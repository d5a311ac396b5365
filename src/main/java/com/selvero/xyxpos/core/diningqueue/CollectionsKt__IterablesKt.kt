package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

/**
 * The dining-queue calls that go to the shop's master device. The application installs them at
 * startup (order sync initialisation); the dining-queue page and the ad home read them, and a
 * caller finding one unset treats the master as unreachable.
 */
object CollectionsKt__IterablesKt {
    /** Reads the queue, its groups and the tables from the master. */
    @JvmField
    @Volatile
    var remoteRead: (suspend (ShopDataScopeToken) -> DiningQueueView)? = null

    /** Sends a queue command to the master and returns its result. */
    @JvmField
    @Volatile
    var remoteSubmit: (suspend (ShopDataScopeToken, DiningQueueCommand) -> DiningQueueCommandResult)? = null

    /** Reads the board (waiting groups and called parties) the ad screen shows. */
    @JvmField
    @Volatile
    var readBoard: (suspend (ShopDataScopeToken) -> DiningQueueBoardView?)? = null

    /** Lists the customer screens the queue may be shown on. */
    @JvmField
    @Volatile
    var listScreens: (suspend (ShopDataScopeToken) -> List<PickupScreenConfig>)? = null

    /** Saves the customer-screen settings of the queue. */
    @JvmField
    @Volatile
    var saveScreens: (suspend (ShopDataScopeToken, List<*>) -> Unit)? = null
}
