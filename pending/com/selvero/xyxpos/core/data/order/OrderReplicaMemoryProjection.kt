package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.WeakHashMap

internal object OrderReplicaMemoryProjection {
    /**
     * Entries vanish once no strong reference to their Key instance remains; an equal Key finds
     * them only until then.
     */
    val versions: WeakHashMap<Key, Version> = WeakHashMap()
    val entries: WeakHashMap<Key, Entry> = WeakHashMap()

    data class Key(val token: ShopDataScopeToken, val orderId: Long)
    data class Version(val authority: GoodsInventoryWriteAuthority.ServingMaster, val revision: Int)
    data class Entry(
        val authority: GoodsInventoryWriteAuthority.ServingMaster,
        val bundle: OrderSyncBundle,
        val isSourceCurrent: () -> Boolean,
    )
}
