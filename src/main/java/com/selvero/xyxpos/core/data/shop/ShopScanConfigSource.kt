package com.selvero.xyxpos.core.data.shop

/** Where an order came from, by the backend's source names. */
enum class ShopScanConfigSource {
    POS,
    SCAN,
    SELF,
    WECHAT,
    DOUYIN,
    POS_ORDER,
    DOOR_ORDER,
    APP_ORDER,
    SELF_ORDER;

    companion object {
        /** Exact, case-sensitive match on the name; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): ShopScanConfigSource? = entries.firstOrNull { it.name == value }

        /**
         * The match is exact and case-sensitive with no trimming. Anything else throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun requireCanonicalValue(value: String?): String =
            requireNotNull(fromValue(value)) { "订单来源不符合 CateringX 枚举: ${value.orEmpty()}" }.name
    }
}
