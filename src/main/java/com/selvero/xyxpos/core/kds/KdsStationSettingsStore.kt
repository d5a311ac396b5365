/*
 * Saves and loads KdsStationSettings in a private SharedPreferences file whose name includes the
 * current shop id, so each shop keeps separate values. read fills missing or unreadable entries
 * from the defaults and normalizes the work-mode text and time range. save writes the same keys
 * and bumps the process-wide revision counter so holders of an older copy can notice a change.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.shop.ShopDataScope

import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray

object KdsStationSettingsStore {
    @JvmField
    val revision = AtomicLong(0L)

    fun read(context: Context): KdsStationSettings {
        val values = stationPreferences(context)
        val defaults = KdsStationSettings()
        // A stored value that is blank, not just missing, also falls back to the default text.
        val workModeText = values.getString("work_mode_text", defaults.workModeText).orEmpty()
            .ifBlank { defaults.workModeText }
        // Parsing and then formatting again keeps workModeText matching the parsed
        // responsibilities, even if the stored text was written differently.
        val workResponsibilities = KdsOrderNoticeProducer.parse(workModeText)
        val normalizedWorkModeText = KdsOrderNoticeProducer.format(workResponsibilities)
        return KdsStationSettings(
            workResponsibilities = workResponsibilities,
            workModeText = normalizedWorkModeText,
            stallBindingMode = values.getString("stall_binding_mode", "all")
                .let { value -> KdsStallBindingMode.entries.firstOrNull { mode -> mode.storageValue.equals(value, ignoreCase = true) } }
                ?: KdsStallBindingMode.ALL,
            boundStallIds = values.getString("bound_stall_ids", null).orEmpty()
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let { storedValue ->
                    runCatching {
                        // Malformed JSON yields an empty set through runCatching. Entries that
                        // optLong turns to 0, and negative ids, are dropped, so "[3,0,-1]" reads
                        // as {3}.
                        val array = JSONArray(storedValue)
                        buildSet {
                            for (index in 0 until array.length()) {
                                val id = array.optLong(index)
                                if (id > 0L) add(id)
                            }
                        }
                    }.getOrDefault(emptySet())
                }
                .orEmpty(),
            voicePromptEnabled = values.getBoolean("voice_prompt_enabled", defaults.voicePromptEnabled),
            mergeSameDishEnabled = values.getBoolean("merge_same_dish_enabled", defaults.mergeSameDishEnabled),
            orderTimeRangeText = KdsNotice.normalizeOrderTimeRangeStorageValue(
                values.getString("order_time_range_text", defaults.orderTimeRangeText)
            ),
            allowLocalSoldOut = values.getBoolean("allow_local_sold_out", defaults.allowLocalSoldOut)
        )
    }

    /**
     * Writes the settings under the keys [read] takes them from, then bumps [revision] so readers
     * reload them.
     */
    fun save(context: Context, settings: KdsStationSettings) {
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after the revision bump sees the new values.
        stationPreferences(context).edit()
            .putString("work_mode_text", settings.workModeText)
            .putString("stall_binding_mode", settings.stallBindingMode.storageValue)
            .putString("bound_stall_ids", JSONArray(settings.boundStallIds.toList()).toString())
            .putBoolean("voice_prompt_enabled", settings.voicePromptEnabled)
            .putBoolean("merge_same_dish_enabled", settings.mergeSameDishEnabled)
            .putString("order_time_range_text", settings.orderTimeRangeText)
            .putBoolean("allow_local_sold_out", settings.allowLocalSoldOut)
            .apply()
        revision.incrementAndGet()
    }

    fun stationPreferences(context: Context): SharedPreferences {
        val shopId = ShopDataScope.requireCurrentShopId()
        return context.applicationContext.getSharedPreferences(
            "kds_station_settings_$shopId",
            Context.MODE_PRIVATE
        )
    }
}
