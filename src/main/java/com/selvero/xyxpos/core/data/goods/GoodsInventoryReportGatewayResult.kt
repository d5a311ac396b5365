/*
 * Outcome of sending an inventory report. Accepted carries the receipt, and Rejected carries a
 * code and a flag marking it retryable.
 */
package com.selvero.xyxpos.core.data.goods

sealed interface GoodsInventoryReportGatewayResult {
    data class Accepted(
        val receipt: GoodsInventoryReportAcceptance,
    ) : GoodsInventoryReportGatewayResult

    data class Rejected(
        val code: String,
        val retryable: Boolean,
    ) : GoodsInventoryReportGatewayResult
}
