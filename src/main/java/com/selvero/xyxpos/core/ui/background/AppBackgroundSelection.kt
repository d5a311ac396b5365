/*
 * Background state: whether loading finished, plus an optional stored image path and preset.
 */
package com.selvero.xyxpos.core.ui.background

data class AppBackgroundSelection(
    val ready: Boolean = false,
    val imagePath: String? = null,
    val preset: AppBackgroundPreset? = null
)
