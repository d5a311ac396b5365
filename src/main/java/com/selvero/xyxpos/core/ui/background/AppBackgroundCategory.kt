package com.selvero.xyxpos.core.ui.background

/**
 * Groups of the built-in backgrounds, in the order the settings gallery lists them.
 */
enum class AppBackgroundCategory {
    FOOD,
    CAFE,
    BAKERY,
    BAR,
    GENERAL,
}
