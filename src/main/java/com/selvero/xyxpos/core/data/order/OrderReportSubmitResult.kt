/*
 * Pairs an order serial with its report sync outcome and message.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportSubmitResult(
    val orderSn: String,
    val result: OrderReportSyncResult,
    val message: String
)
