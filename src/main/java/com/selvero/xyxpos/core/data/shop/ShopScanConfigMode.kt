package com.selvero.xyxpos.core.data.shop

/**
 * How a scan-order flow serves the guest, by the backend's mode names (shop_scan_config.mode): at a
 * table (dine-in) or by calling a number.
 */
enum class ShopScanConfigMode {
    TABLE,
    CALL;

    companion object {
        /** Exact, case-sensitive match on the name; null or no match returns null. */
        @JvmStatic
        fun fromValue(value: String?): ShopScanConfigMode? = entries.firstOrNull { it.name == value }
    }
}
