/*
 * Mutable holder for a seed and a snapshot order bundle, bound to one database and scope token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class OrderCommittedSnapshotCapture(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
) {
    companion object {
        /**
         * Only the thread that set it can see it.
         */
        val current = ThreadLocal<OrderCommittedSnapshotCapture>()
    }

    var seed: OrderSyncBundle? = null
    var snapshot: OrderSyncBundle? = null
}
