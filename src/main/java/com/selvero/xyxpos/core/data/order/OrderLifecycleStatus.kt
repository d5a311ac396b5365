package com.selvero.xyxpos.core.data.order

/**
 * An order's status as stored in order_info.order_status. INIT and PAY are still open; the rest are
 * terminal.
 */
enum class OrderLifecycleStatus(val storageValue: String) {
    INIT("INIT"),
    PAY("PAY"),
    SETTLE("SETTLE"),
    CANCEL("CANCEL"),
    REFUSE("REFUSE"),
    RETURN("RETURN"),
    VOID("VOID");

    companion object {
        @JvmField
        val terminalStatuses: Set<OrderLifecycleStatus> = setOf(SETTLE, CANCEL, REFUSE, RETURN, VOID)

        @JvmField
        val unsettledStorageValues: List<String> = listOf(INIT.storageValue, PAY.storageValue)

        @JvmStatic
        fun fromStorageValue(value: String?): OrderLifecycleStatus? =
            entries.firstOrNull { it.storageValue == value }

        /** Throws IllegalArgumentException for a missing or unknown stored status. */
        @JvmStatic
        fun requireFromStorageValue(value: String?): OrderLifecycleStatus =
            requireNotNull(fromStorageValue(value)) { "未知订单状态 value=$value" }
    }
}
