package com.selvero.xyxpos.core.data.order

/**
 * The kind of an order process record, stored and uploaded as [value].
 */
enum class OrderProcessType(val value: String) {
    OPEN_TABLE("OPEN_TABLE"),
    PLACE_ORDER("PLACE_ORDER"),
    ADD_FOOD("ADD_FOOD"),
    RETURN_FOOD("RETURN_FOOD"),
    GIFT_FOOD("GIFT_FOOD"),
    MOVE_TABLE("MOVE_TABLE"),
    SPLIT_ORDER("SPLIT_ORDER"),
    CANCEL_TABLE("CANCEL_TABLE"),
    CANCEL_ORDER("CANCEL_ORDER"),
    MANUAL_DISCOUNT("MANUAL_DISCOUNT"),
    MANUAL_REDUCTION("MANUAL_REDUCTION"),
    GOODS_MANUAL_DISCOUNT("GOODS_MANUAL_DISCOUNT"),
    GOODS_MANUAL_REDUCTION("GOODS_MANUAL_REDUCTION"),
    FREE_ORDER("FREE_ORDER"),
    SETTLE("SETTLE"),
    REFUND("REFUND"),
    REOPEN_ACCOUNT("REOPEN_ACCOUNT");

    /** The backend takes the same text as the local store. */
    val remoteValue: String
        get() = value

    companion object {
        @JvmStatic
        fun fromValue(value: String?): OrderProcessType? = entries.firstOrNull { it.value == value }
    }
}
