package com.selvero.xyxpos.sync.pickup

import com.selvero.xyxpos.core.pickup.CdsScreenPurpose
import com.selvero.xyxpos.core.pickup.PickupScreenConfig

/**
 * A shop's screen assignments, by SN, that the shrinker had merged into Compose's RippleHostMap:
 * [indicationToHostMap] holds the pickup screens and [hostToIndicationMap] the dining-queue screens
 * (see [read] and [save]).
 */
class RippleHostMap(
    val indicationToHostMap: Map<String, PickupScreenConfig>,
    val hostToIndicationMap: Map<String, PickupScreenConfig>,
) {
    /** The configuration [sn] has for [purpose], or null when it has none. */
    fun effective(purpose: CdsScreenPurpose, sn: String): PickupScreenConfig? = when (purpose) {
        CdsScreenPurpose.PICKUP -> indicationToHostMap[sn]
        CdsScreenPurpose.DINING_QUEUE -> hostToIndicationMap[sn]
    }
}
