package com.selvero.xyxpos.core.data.order

/**
 * H5 订单结算通知。
 */
data class H5OrderSettlementNotification(
    val shopId: Long,
    val orderId: Long,
    val payload: String,
)
