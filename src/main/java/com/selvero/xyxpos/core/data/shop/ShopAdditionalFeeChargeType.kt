package com.selvero.xyxpos.core.data.shop

import java.util.Locale

/** Whether an additional fee is always charged or waived once the order reaches a threshold. */
enum class ShopAdditionalFeeChargeType(val value: String) {
    ALWAYS("ALWAYS"),
    CONDITION("CONDITION");

    companion object {
        /**
         * Input is trimmed and upper-cased with Locale.ROOT before an exact match. Null or unknown
         * input gives null.
         */
        @JvmStatic
        fun fromValue(value: String?): ShopAdditionalFeeChargeType? =
            entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }
    }
}
