package com.selvero.xyxpos.core.data.shop

import java.util.Locale

/** How an additional fee's amount is worked out. */
enum class ShopAdditionalFeePaymentType(val value: String) {
    FIXED_AMOUNT("FIXED_AMOUNT"),
    RATIO_AMOUNT("RATIO_AMOUNT"),
    BY_DINER_COUNT("BY_DINER_COUNT"),
    BY_ITEM_COUNT("BY_ITEM_COUNT"),
    MANUAL_ENTRY("MANUAL_ENTRY");

    companion object {
        /**
         * Input is trimmed and upper-cased with Locale.ROOT before an exact match. Null or unknown
         * input gives null.
         */
        @JvmStatic
        fun fromValue(value: String?): ShopAdditionalFeePaymentType? =
            entries.firstOrNull { it.value == value?.trim()?.uppercase(Locale.ROOT) }
    }
}
