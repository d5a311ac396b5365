/*
 * Holds the stored payment-session state of one order under a version: the lease, the risk hold,
 * the last receipt for each, and the frozen payment request. The init block rejects invalid
 * combinations, so any state that is built, decoded or copied keeps those rules.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest

data class OrderPaymentSessionLeaseState(
    val shopId: Long,
    val orderId: Long,
    val version: Long,
    val updatedAtMillis: Long,
    val lease: OrderPaymentSessionLease?,
    val riskHold: OrderPaymentCreationRiskHold? = null,
    val lastReleaseReceipt: OrderPaymentSessionReleaseReceipt? = null,
    val lastRiskHoldClearReceipt: OrderPaymentRiskHoldClearReceipt? = null,
    val paymentRequest: OrderPaymentSessionRequest? = null
) {
    init {
        require(shopId > 0L) { "支付租约状态缺少有效店铺 ID" }
        require(orderId > 0L) { "支付租约状态缺少有效订单 ID" }
        // The version may be 0. Each change made through nextPaymentSessionStateVersion raises it
        // by one, and addExact throws ArithmeticException rather than wrapping past
        // Long.MAX_VALUE.
        require(version >= 0L) { "支付租约状态版本不能小于零" }
        require(updatedAtMillis >= 0L) { "支付租约状态更新时间不能小于零" }
        // 租约与释放回执互斥，风险锁与解除回执互斥。
        require(lease == null || lastReleaseReceipt == null) { "有效支付租约不能同时携带旧释放回执" }
        require(riskHold == null || lastRiskHoldClearReceipt == null) {
            "有效支付风险锁不能同时携带旧解除回执"
        }
        // 存在租约或风险锁时必须带有冻结的支付请求。
        require(paymentRequest != null || (lease == null && riskHold == null)) {
            "有效支付租约或风险锁缺少冻结支付请求"
        }
    }
}

/** The version a changed lease state is stored under: one above the stored one. */
fun nextPaymentSessionStateVersion(version: Long): Long = Math.addExact(version, 1L)
