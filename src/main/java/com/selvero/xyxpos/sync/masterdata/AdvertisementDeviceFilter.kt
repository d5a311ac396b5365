package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.core.Preconditions

/**
 * Trims the advertisement rows a master sends to one device: the same rule the ad home applies
 * (AdRepository), a plan aimed at the device's serial, and the materials of those plans.
 */
internal object AdvertisementDeviceFilter {
    /** Plans with a blank target never match; the serial is compared case-insensitively. */
    fun matches(plan: Map<String, Any?>, targetSn: String): Boolean {
        val targetSrc = Preconditions.value(plan, "targetSrc")?.toString()?.trim().orEmpty()
        return targetSrc.isNotBlank() && targetSrc.equals(targetSn.trim(), ignoreCase = true)
    }

    /** A material is kept when its plan is one of the kept plans. */
    fun materialMatches(material: Map<String, Any?>, planIds: Set<Long>): Boolean =
        Preconditions.long_(material, "planId") in planIds
}
