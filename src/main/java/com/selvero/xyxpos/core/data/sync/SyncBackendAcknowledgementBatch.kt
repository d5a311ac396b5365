/*
 * Groups a database, a shop scope token and distinct event ids for one shop, validated when built.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class SyncBackendAcknowledgementBatch(
    @JvmField val database: CoreRoomDatabase,
    @JvmField val expectedShopToken: ShopDataScopeToken,
    @JvmField val shopId: Long,
    eventIds: ArrayList<String>,
) {
    @JvmField
    val eventIds: List<String> = eventIds.distinct()

    init {
        // Throws IllegalArgumentException unless shopId is positive and matches the token, and no
        // id is blank; an empty list passes.
        require(
            shopId > 0 &&
                shopId == expectedShopToken.shopId &&
                this.eventIds.none { it.isBlank() },
        )
    }
}
