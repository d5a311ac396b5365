package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRules

/**
 * Pickup storage reads that the shrinker had merged into the printer SDK's XLog.
 */
internal object XLog {
    /**
     * The shop's saved pickup rules, read as PickupSync reads them: they must belong to the shop
     * and the scope must be unchanged; null when none are saved.
     */
    fun rules(db: CoreRoomDatabase, token: ShopDataScopeToken): PickupRules? {
        val shopId = token.shopId
        return db.coreKeyValueDao().getByKey("pickup_rules:$shopId")?.value?.let { value ->
            PickupJson.rules(value).also {
                require(it.deptId == shopId)
                ShopDataScope.requireUnchanged(token)
            }
        }
    }
}
