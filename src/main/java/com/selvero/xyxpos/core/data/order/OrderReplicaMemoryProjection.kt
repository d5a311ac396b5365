/*
 * Singleton in-memory store of order replica versions and sync bundles, kept per database instance
 * and keyed within each by order id plus shop scope token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.WeakHashMap

internal object OrderReplicaMemoryProjection {
    /**
     * Kept per database instance; a database's maps vanish once no strong reference to that
     * database remains.
     */
    val versions: WeakHashMap<CoreRoomDatabase, MutableMap<Key, Version>> = WeakHashMap()
    /**
     * Same weak per-database keying as versions, but each entry holds an order's bundle with its
     * serving-master authority.
     */
    val entries: WeakHashMap<CoreRoomDatabase, MutableMap<Key, Entry>> = WeakHashMap()

    data class Key(val orderId: Long, val token: ShopDataScopeToken)
    data class Version(val authority: GoodsInventoryWriteAuthority.ServingMaster, val revision: Int)
    data class Entry(
        val authority: GoodsInventoryWriteAuthority.ServingMaster,
        val bundle: OrderSyncBundle,
        val isSourceCurrent: () -> Boolean,
    )
}
