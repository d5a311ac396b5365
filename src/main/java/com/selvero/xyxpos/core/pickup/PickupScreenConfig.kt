/*
 * Describes one screen's settings; by default it is disabled, FULL, ENGLISH, voice off, with zero
 * displayMinutes.
 */
package com.selvero.xyxpos.core.pickup

data class PickupScreenConfig(
    val sn: String = "",
    val name: String = "",
    val enabled: Boolean = false,
    val layout: PickupLayout = PickupLayout.FULL,
    val language: String = "ENGLISH",
    val voice: Boolean = false,
    val displayMinutes: Int = 0,
)
