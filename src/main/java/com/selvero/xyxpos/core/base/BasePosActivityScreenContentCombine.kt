/*
 * Serves as the combine transform in onStartPrepareApprovalFlows, so a new value from any of the
 * three flows yields a fresh Triple for handleStartupApprovalState.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.order.OrderApprovalAutoOpenEvent

/** 将 autoOpen、count、defaultStartupApprovalListReady 三个 Flow 的当前值合并为 Triple。 */
internal class BasePosActivityScreenContentCombine {
    suspend operator fun invoke(
        event: OrderApprovalAutoOpenEvent?,
        count: Int,
        ready: Boolean,
    ): Triple<OrderApprovalAutoOpenEvent?, Int, Boolean> = Triple(event, count, ready)
}
