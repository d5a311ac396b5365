/*
 * Works out an order's billing date for one shop scope. A non-blank stored date wins; otherwise
 * the date is computed from the create time, the shop's time zone and the cached business-time
 * details. The scope token is rechecked after each load, so nothing read for a shop switched away
 * from is used. If any input is missing, it logs what was loaded and returns null.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.data.businesstime.OrderBillingDateCalculator
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.TimeZone

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @JvmStatic
    fun resolve(scopeToken: ShopDataScopeToken, billingDate: String?, createTime: String?): String? {
        val shopId = scopeToken.shopId
        ShopDataScope.requireUnchanged(scopeToken)
        billingDate?.takeIf { it.isNotBlank() }?.let { return it }
        val createdAtMillis = CoreTimeManager.parseStorageDateTimeMillis(createTime)
        // Shop info is used only when it belongs to the token's shop.
        val shopInfo = ShopInfoManager.loadShopInfo()?.takeIf { it.id == shopId }
        ShopDataScope.requireUnchanged(scopeToken)
        val snapshot = ShopBusinessTimeRepository.loadCachedSnapshot(scopeToken)
        ShopDataScope.requireUnchanged(scopeToken)
        val timeZoneId = shopInfo?.timeZone?.trim()
        val timeZone = TimeZone.getTimeZone(CoreTimeManager.resolveTimeZoneId(timeZoneId))
        // The zone counts only when the trimmed id resolves to a zone with exactly that id.
        val timeZoneValid = timeZoneId != null && timeZoneId.isNotBlank() && timeZoneId == timeZone.id
        ShopDataScope.requireUnchanged(scopeToken)
        if (createdAtMillis != null && shopInfo != null && snapshot != null && timeZoneValid) {
            return OrderBillingDateCalculator.calculate(createdAtMillis, snapshot.details, timeZone)
        }
        CoreLogger.w(
            "OrderBillingDate",
            "\u8425\u4e1a\u65e5\u6682\u672a\u751f\u6210 shopId=$shopId createTime=$createTime" +
                " shopLoaded=${shopInfo != null} timeZone=$timeZoneId businessTimeLoaded=${snapshot != null}"
        )
        return null
    }
}
