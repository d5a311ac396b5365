package com.selvero.xyxpos.core.data.order

/**
 * The order's table context: a dine-in order at a desk, a dine-in order without a desk, or take-out.
 * The stored and wire value is [apiValue].
 */
enum class OrderType(val apiValue: String) {
    DINE_IN("DINE_IN"),
    NO_TABLE_IN("NO_TABLE_IN"),
    TAKE_OUT("TAKE_OUT");

    companion object {
        /** Matches the stored value exactly after trimming; null or unknown text gives null. */
        @JvmStatic
        fun fromValue(value: String?): OrderType? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.apiValue == normalized }
        }
    }
}
