package com.selvero.xyxpos.core.data.shop

import java.math.RoundingMode

/** How the shop rounds money to its currency's decimal places. */
enum class ShopCurrencyCalculation(val value: String, val roundingMode: RoundingMode) {
    ROUND("ROUND", RoundingMode.HALF_UP),
    UP("UP", RoundingMode.UP),
    DOWN("DOWN", RoundingMode.DOWN);

    companion object {
        /** Trimmed and matched ignoring case; a missing or unknown value rounds half up. */
        @JvmStatic
        fun resolve(value: String?): ShopCurrencyCalculation {
            val normalized = value?.trim() ?: ""
            return entries.firstOrNull { it.value.equals(normalized, ignoreCase = true) } ?: ROUND
        }
    }
}
