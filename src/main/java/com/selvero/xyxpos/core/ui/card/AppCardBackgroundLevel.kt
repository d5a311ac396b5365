package com.selvero.xyxpos.core.ui.card

/**
 * How dark the app's cards are drawn. [storageValue] is what the setting stores.
 */
enum class AppCardBackgroundLevel(val storageValue: String) {
    DEFAULT("default"),
    DARK("dark"),
    DARKEST("darkest"),
}
