package com.selvero.xyxpos.core.data.order

/**
 * The order-source preferences kept in memory per shop (the shrinker had merged this cache into
 * the class the sync's import acknowledgements now stand in).
 */
class OrderReceiveSourceMemoryCache {
    val pendingLock = Any()
    val pending = HashMap<Long, OrderReceiveSourcePreferences>()

    /** Caller holds [pendingLock]. */
    fun putLocked(shopId: Long, preferences: OrderReceiveSourcePreferences) {
        pending[shopId] = preferences
    }
}
