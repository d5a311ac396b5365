/*
 * Reads each shop's enabled order receive sources from that shop's private preferences and caches
 * the parsed set in a shared memory cache keyed by shop id. A read checks the cache under its
 * lock, builds the value outside the lock, then checks again so the first stored value wins.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow

object OrderReceiveSourcePreferenceStore {

    internal val memoryManager = OrderReceiveSourceMemoryCache()

    internal val revisionCounter = AtomicLong(0L)
    internal val _revision = MutableStateFlow(0L)

    fun preferences(context: Context, shopId: Long): SharedPreferences {
        return context.applicationContext.getSharedPreferences(
            "setting_business_preferences_$shopId",
            Context.MODE_PRIVATE
        )
    }

    fun read(context: Context, shopId: Long): OrderReceiveSourcePreferences {
        require(shopId > 0L) { "shopId must be positive" }
        // Stored names that match no enum entry are dropped, and the order follows
        // OrderReceiveSource.entries; a missing set gives empty sources.
        val factory = {
            val names = preferences(context, shopId).getStringSet("order_source_options", null).orEmpty()
            OrderReceiveSourcePreferences(
                OrderReceiveSource.entries.filterTo(LinkedHashSet()) { it.name in names }
            )
        }
        // Return the cached value if present
        synchronized(memoryManager.pendingLock) {
            (memoryManager.pending[shopId] as OrderReceiveSourcePreferences?)?.let { return it }
        }
        // Compute outside the lock, then keep whichever value was stored first
        val computed = factory()
        // If another thread stored a value in the meantime, that value is returned and computed is
        // discarded.
        return synchronized(memoryManager.pendingLock) {
            (memoryManager.pending[shopId] as OrderReceiveSourcePreferences?)?.let { return it }
            memoryManager.putLocked(shopId, computed)
            computed
        }
    }

}
