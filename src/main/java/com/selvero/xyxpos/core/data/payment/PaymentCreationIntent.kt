/*
 * Describes one local payment-creation attempt and validates it on construction. Every instance
 * has a trimmed, non-blank attemptId, positive shop and order IDs, a non-negative revision, a
 * positive amount, and a remotePaymentId that fits its state.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * 单次支付创建尝试的本地意图记录。
 */
data class PaymentCreationIntent(
    /**
     * 本地支付创建意图的主键。
     */
    val attemptId: String,
    /** 当前支付创建意图所属的店铺主键。 */
    val shopId: Long,
    val orderId: Long,
    val orderRevision: Long,
    val amount: BigDecimal,
    val state: PaymentCreationIntentState,
    /** 远端支付的主键，未绑定远端支付时为空。 */
    val remotePaymentId: Long?
) {
    init {
        // A value such as " a1" fails, because trimming changes it.
        require(attemptId.isNotBlank() && attemptId == attemptId.trim()) { "支付创建意图缺少规范的 attemptId" }
        require(shopId > 0L) { "支付创建意图缺少有效店铺 ID" }
        require(orderId > 0L) { "支付创建意图缺少有效订单 ID" }
        require(orderRevision >= 0L) { "支付创建意图订单修订不能小于零" }
        require(amount > BigDecimal.ZERO) { "支付创建意图金额必须大于零" }
        remotePaymentId?.let { require(it > 0L) { "支付创建意图的远端支付 ID 必须大于零" } }
        // PREPARED and REQUESTING must lack a remote ID, REMOTE_BOUND, SUCCEEDED and EXPIRED must
        // have one, and CANCELED accepts either.
        when (state) {
            PaymentCreationIntentState.PREPARED,
            PaymentCreationIntentState.REQUESTING -> require(remotePaymentId == null) { "支付创建意图尚未绑定远端支付，不能携带 remotePaymentId" }

            PaymentCreationIntentState.REMOTE_BOUND,
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED -> requireNotNull(remotePaymentId) { "已绑定或成功的支付创建意图必须携带 remotePaymentId" }

            // 取消的意图可以带也可以不带远端支付 ID
            PaymentCreationIntentState.CANCELED -> Unit
        }
    }
}
