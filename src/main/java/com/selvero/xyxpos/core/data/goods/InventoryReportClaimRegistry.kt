package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class InventoryReportClaimRegistry {
    /**
     * Two keys are equal only when the database, the token and both target numbers match.
     */
    data class Key(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val target: Pair<Long, Long>
    )

    class Claim(
        val key: Key
    ) {
        var rerunTrigger: String? = null
    }
}
