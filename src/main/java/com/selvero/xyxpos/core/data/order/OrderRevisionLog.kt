package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * The order revisions OrderSyncBridge has published, each with the shop token that owned the
 * change and the orders it touched (null when the change is not tied to specific orders). The
 * caller synchronizes on the log.
 */
internal class OrderRevisionLog {
    data class Entry(val revision: Long, val ownerToken: ShopDataScopeToken?, val orderIds: Set<Long>?)

    private val entries = ArrayList<Entry>()

    fun record(revision: Long, ownerToken: ShopDataScopeToken?, orderIds: Collection<Long>?) {
        entries.add(Entry(revision, ownerToken, orderIds?.toSet()))
    }

    fun clear() {
        entries.clear()
    }
}
