/*
 * Holds KDS pickup settings: the manual toggle, the automatic rule name, and the screen serials.
 */
package com.selvero.xyxpos.core.pickup

data class PickupKdsPreferences(
    val manualEnabled: Boolean,
    val lastAutoRule: String,
    val screenSns: Set<String>,
)
