/*
 * Reloads an order's completed payment lines from the database on the IO dispatcher.
 */
package com.selvero.xyxpos.core.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 加载某一订单成交支付方式列表 */
suspend fun OrderUtil.loadCompletedPaymentLines(orderId: Long): List<CompletedPaymentLine> =
    withContext(Dispatchers.IO) {
        refreshCompletedPaymentLineCacheFromDatabase(orderId)
    }
