/*
 * Turns a millisecond time into locale-formatted business-day text for one shop, as a suspend
 * function value whose shop id, zone and locale are fixed when it is built.
 */
package com.selvero.xyxpos.core.ui.time

import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRecordSnapshot
import com.selvero.xyxpos.core.data.businesstime.resolveShopBusinessDay
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.Locale

/** Resolves the shop's business day for a time and formats it for the given locale. */
private class BusinessDayTextLambda(
    private val origin: ShopDataScopeToken,
    private val zoneId: String,
    private val locale: Locale
) : suspend (ShopBusinessTimeRecordSnapshot?, Long) -> String? {
    override suspend fun invoke(
        snapshot: ShopBusinessTimeRecordSnapshot?,
        timeMillis: Long
    ): String? {
        // A null business day from resolveShopBusinessDay skips formatting, so invoke returns null
        // instead of text.
        return resolveShopBusinessDay(
            snapshot,
            origin.shopId,
            zoneId,
            timeMillis
        )?.let { formatBusinessDate(it, locale) }
    }
}
