/*
 * Pairs one shop's screen serial with that screen's parsed configuration.
 */
package com.selvero.xyxpos.core.pickup

data class PickupLocalScreen(
    val shopId: Long,
    val sn: String,
    val config: PickupScreenConfig,
)
