package com.selvero.xyxpos.core.data.shop

/** Kind of a shop payment channel row: linked to a platform channel, or defined by the shop. */
enum class ShopPayChannelType(val value: String) {
    SYSTEM("SYSTEM"),
    CUSTOM("CUSTOM"),
    UNKNOWN("UNKNOWN");

    companion object {
        /**
         * The value is not trimmed, so surrounding spaces map to UNKNOWN.
         */
        @JvmStatic
        fun fromValue(value: String?): ShopPayChannelType =
            entries.firstOrNull { it.value.equals(value.orEmpty(), ignoreCase = true) } ?: UNKNOWN
    }
}
