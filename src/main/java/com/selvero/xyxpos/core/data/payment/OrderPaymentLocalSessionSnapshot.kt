/*
 * Immutable record of one local payment session whose init block enforces its rules, so every
 * constructed or copied instance holds them. Ids and version must be positive and the session id
 * not blank. COMMITTING and CONSUMED must freeze a payment id and a commit input that match this
 * session, and other phases must carry no commit input.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput

data class OrderPaymentLocalSessionSnapshot(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String,
    val phase: OrderPaymentLocalSessionPhase,
    val version: Long,
    val paymentRequest: OrderPaymentSessionRequest,
    val commitPaymentId: Long?,
    val paymentCommitInput: OrderPaymentCommitInput?,
) {
    init {
        require(shopId > 0) { "支付会话缺少有效店铺 ID" }
        require(orderId > 0) { "支付会话缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付会话 ID 不能为空" }
        require(version > 0) { "支付会话版本必须大于零" }
        // Null is allowed, but a present id must be positive, in any phase.
        require(commitPaymentId == null || commitPaymentId > 0) { "支付会话提交支付 ID 无效" }
        val committingOrConsumed = setOf(
            OrderPaymentLocalSessionPhase.COMMITTING,
            OrderPaymentLocalSessionPhase.CONSUMED,
        )
        // Example: a COMMITTING snapshot with sessionId s1, orderId 10 and commitPaymentId 7 needs
        // a commit input with sessionId s1, an equal paymentRequest, payment.orderId 10 and
        // payment.paymentId 7, or require throws.
        if (phase in committingOrConsumed) {
            val paymentId = requireNotNull(commitPaymentId) { "提交中或已消费会话必须冻结支付 ID" }
            val commitInput = requireNotNull(paymentCommitInput) { "提交中或已消费会话必须冻结权威支付命令" }
            require(commitInput.sessionId == sessionId) { "支付命令会话与本机会话不一致" }
            require(commitInput.paymentRequest == paymentRequest) { "支付命令冻结请求不一致" }
            require(commitInput.payment.orderId == orderId) { "支付命令订单与本机会话不一致" }
            require(commitInput.payment.paymentId == paymentId) { "支付命令支付 ID 不一致" }
        } else {
            // Only the commit input is forbidden here; a positive commitPaymentId may still be
            // present.
            require(paymentCommitInput == null) { "未提交会话不能携带权威支付命令" }
        }
    }
}
