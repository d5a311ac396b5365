package com.selvero.xyxpos.core.util

import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderUtil {

    /** Guards the cached order state below; functions named ...Locked expect it to be held. */
    val cacheLock = Any()

    /** Shop the cached order state belongs to; null until it is loaded and after a reset. */
    var cachedShopId: Long? = null

    /** Cached per order id. */
    var orderDiscountMap: Map<Long, Any?> = emptyMap()

    /** Cached per order id. */
    var completedPaymentLineMap: Map<Long, Any?> = emptyMap()

    var tableSnapshotCacheInitialized = false

    /**
     * Serializes payment work per [PaymentSessionKey] (shop and order), the keyed gate the other
     * stores use (AppViewModelStore(9): suspend runExclusive).
     */
    val paymentStateGate = AppViewModelStore(9)

    /** The local payment sessions (phase, frozen request and commit input per shop and order). */
    internal val paymentLocalSessionRegistry = OrderPaymentLocalSessionRegistry()

    /** Caller holds [cacheLock]. Drops every cached entry and the shop they belong to. */
    @Suppress("UNUSED_PARAMETER")
    fun resetCacheLocked(revision: Long) {
        cachedShopId = null
        orderDiscountMap = emptyMap()
        completedPaymentLineMap = emptyMap()
        tableSnapshotCacheInitialized = false
    }

    /**
     * Caller holds [cacheLock]. Drops what is cached for [orderId] when the cache belongs to
     * [token]'s shop; a cache of another shop is left as is.
     */
    fun clearCachedOrder(token: ShopDataScopeToken, orderId: Long) {
        if (cachedShopId != token.shopId) return
        orderDiscountMap = orderDiscountMap - orderId
        completedPaymentLineMap = completedPaymentLineMap - orderId
    }

    /** The order database (the one CoreDatabaseManager opens). */
    fun getDb(): CoreRoomDatabase = CoreDatabaseManager.getDatabase()

    /**
     * Marks the table snapshot cache uninitialized when it belongs to [token]'s shop, so the next
     * read rebuilds it; a cache for another shop is left as is (the first half of
     * OrderUtilRefreshCommittedTableCaches3's snapshot refresh).
     */
    fun invalidateCommittedTableSnapshot(token: ShopDataScopeToken) {
        synchronized(cacheLock) {
            if (cachedShopId == token.shopId) {
                tableSnapshotCacheInitialized = false
            }
        }
    }

    /**
     * Key for one desk within one shop; equal shop and desk ids give equal keys.
     */
    private data class DeskMutationKey(
        val shopId: Long,
        val deskId: Long
    )

    internal data class FinanciallyEffectiveOrderItems(
        val goodsItems: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
    )

    /**
     * Data-class equality makes shopId plus orderId the lock identity.
     */
    internal data class PaymentSessionKey(
        val shopId: Long,
        val orderId: Long,
    )
}
