/*
 * Holds one station's KDS settings as an immutable value. The public no-argument constructor
 * supplies the defaults: every work responsibility, all stalls, voice prompts, dish merging and
 * local sold-out on, and a "3h" range. The companion keeps a storage-value regex and per-unit
 * marker word lists in several languages.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context

import com.selvero.xyxpos.ordersystem.advertisement.R

data class KdsStationSettings(
    val workResponsibilities: Set<KdsWorkResponsibility>,
    val workModeText: String,
    val stallBindingMode: KdsStallBindingMode,
    val boundStallIds: Set<Long>,
    val voicePromptEnabled: Boolean,
    val mergeSameDishEnabled: Boolean,
    val orderTimeRangeText: String,
    val allowLocalSoldOut: Boolean
) {
    constructor() : this(
        responsibilities = KdsWorkResponsibility.entries.toSet()
    )

    /**
     * Derives workModeText from the same set it stores, so a default instance never has text and
     * set out of step.
     */
    private constructor(responsibilities: Set<KdsWorkResponsibility>) : this(
        workResponsibilities = responsibilities,
        workModeText = KdsWorkResponsibility.format(responsibilities),
        stallBindingMode = KdsStallBindingMode.ALL,
        boundStallIds = emptySet(),
        voicePromptEnabled = true,
        mergeSameDishEnabled = true,
        orderTimeRangeText = "3h",
        allowLocalSoldOut = true
    )

    /**
     * Only a range that normalizes to "3h" becomes localized resource text; any other value comes
     * back as the normalized storage string.
     */
    fun localizedOrderTimeRangeText(context: Context): String {
        val lastThreeHours = context.getString(R.string.core_last_3_h)
        val normalized = KdsNotice.normalizeOrderTimeRangeStorageValue(orderTimeRangeText)
        return if (normalized == "3h") {
            lastThreeHours
        } else {
            normalized
        }
    }

    companion object {
        @JvmField
        val STORAGE_VALUE_PATTERN = Regex("^(\\d+)([mhd])$")
        @JvmField
        val NUMBER_PATTERN = Regex("\\d+")
        @JvmField
        val MINUTE_MARKERS = listOf("分钟", "minute", "minut", "menit", "minuto", "минут", "دقيق", "phút", "นาที")
        @JvmField
        val DAY_MARKERS = listOf("天", "day", "jour", "ден", "hari", "día", "dia", "يوم", "ngày", "วัน")
        @JvmField
        val HOUR_MARKERS = listOf("小时", "hour", "heure", "jam", "hora", "час", "ساع", "giờ", "ชั่วโมง")
    }
}
