package com.selvero.xyxpos.core.data.shop

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * The payment-settings snapshot helpers that the first commit merged into androidx's
 * `WindowInsetsControllerCompat.Impl23`; [ShopSnapshotTask] calls them.
 */
object Impl23 {
    /** The field's value as a positive id; numbers and numeric strings are accepted. */
    @JvmStatic
    fun positiveId(json: JSONObject, field: String): Long =
        json[field]?.toString()?.trim()?.toLongOrNull()?.takeIf { it > 0L }
            ?: throw IllegalStateException("支付设置缺少有效主键 field=$field")

    /** Records one failed row or step of the payment-settings apply and logs it; the apply goes on. */
    @JvmStatic
    fun `applyPaymentSettingSnapshot$recordFailure`(
        failures: MutableList<String>,
        token: ShopDataScopeToken,
        detail: String,
        e: Exception,
    ) {
        failures += detail + ": " + (e.message ?: e.javaClass.simpleName)
        CoreLogger.e("ShopContext", "payment settings apply failed shopId=${token.shopId} $detail", e)
    }
}
