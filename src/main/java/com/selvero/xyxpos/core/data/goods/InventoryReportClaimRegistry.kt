package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Inventory target of one report: a target type and id, or null for every dirty row of the shop. */
typealias InventoryReportTarget = Pair<String, Long>?

/**
 * The reports in flight, one claim per database, shop scope and target. Callers look up and insert
 * under the registry's own lock; [release] takes the same lock.
 */
class InventoryReportClaimRegistry {
    val map = HashMap<Key, Claim>()

    /** Drops [claim] (if it is still the one held for its key) and hands back the trigger recorded meanwhile. */
    fun release(claim: Claim): String? = synchronized(this) {
        if (map[claim.key] === claim) map.remove(claim.key)
        claim.rerunTrigger
    }

    /**
     * Two keys are equal only when the database, the token and the target match.
     */
    data class Key(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val target: InventoryReportTarget
    )

    class Claim(
        val key: Key
    ) {
        var rerunTrigger: String? = null
    }
}
