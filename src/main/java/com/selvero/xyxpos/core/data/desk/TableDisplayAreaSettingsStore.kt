/*
 * Stores each shop's chosen table display area ids in a preferences file named after that shop's
 * id, and keeps one shop's settings cached in memory. read tries the cache without locking, then
 * checks again under cacheLock before it loads from disk. save cleans the ids and, under the same
 * lock, replaces the cache and writes the file. After that it raises the revision and refreshes
 * the order approve queue. clearUnchecked wipes the current shop's file and the cache.
 * revisionCounter and _revision give collectors a rising number after each change.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import java.util.concurrent.atomic.AtomicLong

object TableDisplayAreaSettingsStore {
    /**
     * Atomic, so saves or clears that run at the same time each take a distinct, rising revision;
     * _revision shows it to collectors.
     */
    internal val revisionCounter = AtomicLong()
    internal val _revision = MutableStateFlow(0L)

    internal val cacheLock = Any()

    /**
     * Always set together with cachedShopId under cacheLock; volatile so the unlocked check in
     * read sees the latest write.
     */
    @Volatile
    internal var cachedSettings: TableDisplayAreaSettings? = null

    @Volatile
    internal var cachedShopId: Long? = null

    fun read(context: Context): TableDisplayAreaSettings {
        val requestedShopId = ShopDataScope.requireCurrentShopId()

        // Fast path with no lock; a cache that belongs to another shop is ignored and reloaded.
        cachedSettings?.let { cached ->
            if (cachedShopId == requestedShopId) return cached
        }

        synchronized(cacheLock) {
            // Checked again under the lock so that threads missing the cache together do not each
            // reload it.
            cachedSettings?.let { cached ->
                if (cachedShopId == requestedShopId) return cached
            }

            // One file per shop, e.g. shop 42 reads "table_display_area_settings_42".
            val prefs = context.applicationContext.getSharedPreferences(
                "table_display_area_settings_$requestedShopId",
                Context.MODE_PRIVATE
            )

            // A missing key falls back to "[]", which gives an empty set.
            val settings = TableDisplayAreaSettings(
                selectedAreaIds = readAreaIds(prefs.getString(KEY_SELECTED_AREA_IDS, "[]").orEmpty())
            )

            cachedSettings = settings
            cachedShopId = requestedShopId
            return settings
        }
    }

    fun save(context: Context, settings: TableDisplayAreaSettings) {
        val requestedShopId = ShopDataScope.requireCurrentShopId()
        // For example {3, 0, 1, -2} becomes {1, 3}; toSet keeps the sorted order, so the file
        // holds "[1,3]".
        val selectedAreaIds = settings.selectedAreaIds
            .filter { it > 0L }
            .sorted()
            .toSet()

        synchronized(cacheLock) {
            // The cache is set before the write, so readers see the new ids at once even though
            // apply writes in the background.
            cachedSettings = TableDisplayAreaSettings(selectedAreaIds = selectedAreaIds)
            cachedShopId = requestedShopId

            val prefs = context.applicationContext.getSharedPreferences(
                "table_display_area_settings_$requestedShopId",
                Context.MODE_PRIVATE
            )
            prefs.edit()
                .putString(KEY_SELECTED_AREA_IDS, JSONArray(selectedAreaIds.toList()).toString())
                .apply()
        }

        // Published after the lock is released; then the order approve queue is refreshed.
        val revision = revisionCounter.incrementAndGet()
        _revision.value = revision
        OrderApproveQueueManager.refresh()
    }

    /**
     * Deletes the current shop's stored areas without a scope check and drops the cache; a new
     * revision tells collectors.
     */
    fun clearUnchecked(context: Context) {
        synchronized(cacheLock) {
            // With no current shop, only the in-memory cache is dropped; commit writes the cleared
            // file before returning.
            ShopDataScope.currentShopIdOrNull()?.let { shopId ->
                context.applicationContext.getSharedPreferences(
                    "table_display_area_settings_$shopId",
                    Context.MODE_PRIVATE
                ).edit().clear().commit()
            }
            cachedSettings = null
            cachedShopId = null
        }
        _revision.value = revisionCounter.incrementAndGet()
    }

    /**
     * Blank or malformed input gives an empty set. Entries that are not numbers read as 0 and,
     * like negatives, are dropped, while duplicates collapse. For example "[5,\"x\",5,-1]" gives
     * {5}.
     */
    fun readAreaIds(raw: String): Set<Long> {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return emptySet()
        return runCatching {
            val array = JSONArray(trimmed)
            buildSet {
                for (index in 0 until array.length()) {
                    val areaId = array.optLong(index)
                    if (areaId > 0L) {
                        add(areaId)
                    }
                }
            }
        }.getOrDefault(emptySet())
    }

    private const val KEY_SELECTED_AREA_IDS = "selected_area_ids"
}
