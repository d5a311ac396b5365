package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager

data class DiningQueueReceiptShopInfo(
    val shopId: Long,
    val name: String,
    val address: String?,
    val phone: String?,
    val closingTime: String?,
    val timeZone: String?,
) {
    companion object {
        // HH:mm in 24-hour form, optionally followed by ":00" seconds.
        @JvmField
        val shopHoursPattern = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9](?::00)?")

        /**
         * The receipt header of the shop of [token] from the stored shop info: its name, address
         * and time zone, and as closing time the end of its business hours ("10:00-22:00" gives
         * "22:00") when that reads as a time of day. Null without shop info for that shop.
         */
        fun load(token: ShopDataScopeToken): DiningQueueReceiptShopInfo? {
            val shop = ShopInfoManager.loadShopInfo()?.takeIf { it.id == token.shopId } ?: return null
            ShopDataScope.requireUnchanged(token)
            val closingTime = shop.businessTime?.substringAfterLast('-')?.trim()
                ?.takeIf { shopHoursPattern.matches(it) }
            return DiningQueueReceiptShopInfo(
                token.shopId,
                shop.name.orEmpty(),
                shop.address,
                null,
                closingTime,
                shop.timeZone,
            )
        }
    }
}
