package com.selvero.xyxpos.core.data.device

/** Device kinds by the codes the shop backend uses for a terminal's target type. */
enum class BackendDeviceType(val value: String) {
    CASHIER("CASHIER"),
    KDS("KDS"),
    SERVER("SERVER"),
    SELF_SERVICE("SELF_SERVICE"),
    AD("AD"),
    WAITER("WAITER"),
    DINING_QUEUE("DINING_QUEUE"),
    DINING_QUEUE_DEVICE("DINING_QUEUE_DEVICE"),
    KITCHEN_PRINTER("KITCHEN_PRINTER"),
    LABEL_PRINTER("LABEL_PRINTER"),
    TOGO_TAG_PRINTER("TOGO_TAG_PRINTER"),
    TAKEAWAY_AGGREGATION("TAKEAWAY_AGGREGATION");

    companion object {
        /** Exact match after trimming; null or unknown codes give null. */
        @JvmStatic
        fun fromValue(value: String?): BackendDeviceType? {
            val normalized = value?.trim() ?: return null
            return entries.firstOrNull { it.value == normalized }
        }
    }
}
