package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.OrderType

/** Which kind of order an additional fee applies to. */
enum class ShopAdditionalFeeApplicableType(val apiValue: String) {
    DINE_IN("DINE_IN"),
    NO_TABLE_IN("NO_TABLE_IN"),
    TAKE_OUT("TAKE_OUT");

    companion object {
        /** The fee kind for an order type value; null or unknown order types give null. */
        @JvmStatic
        fun fromOrderType(value: String?): ShopAdditionalFeeApplicableType? =
            when (OrderType.fromValue(value)) {
                OrderType.DINE_IN -> DINE_IN
                OrderType.TAKE_OUT -> TAKE_OUT
                OrderType.NO_TABLE_IN -> NO_TABLE_IN
                null -> null
            }
    }
}
