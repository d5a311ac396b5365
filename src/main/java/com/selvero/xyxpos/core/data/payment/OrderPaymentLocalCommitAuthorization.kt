/*
 * Bundles the identifiers and inputs that authorize committing an order payment locally.
 * Construction is refused unless the IDs are positive, the session ID is non-blank and the commit
 * input agrees with them.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput

data class OrderPaymentLocalCommitAuthorization(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String,
    val paymentId: Long,
    val paymentRequest: OrderPaymentSessionRequest,
    val paymentCommitInput: OrderPaymentCommitInput,
) {
    init {
        require(shopId > 0L) { "支付提交授权缺少有效店铺 ID" }
        require(orderId > 0L) { "支付提交授权缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付提交授权缺少会话 ID" }
        require(paymentId > 0L) { "支付提交授权缺少支付 ID" }
        // The commit input must carry the same session ID, an equal request and the same payment
        // ID, so an input belonging to another payment cannot be authorized.
        require(paymentCommitInput.sessionId == sessionId) { "支付提交授权会话不一致" }
        require(paymentCommitInput.paymentRequest == paymentRequest) { "支付提交授权冻结请求不一致" }
        require(paymentCommitInput.payment.paymentId == paymentId) { "支付提交授权支付 ID 不一致" }
    }
}
