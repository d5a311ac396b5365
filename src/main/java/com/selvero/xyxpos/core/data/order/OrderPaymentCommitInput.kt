/*
 * Holds the facts of one confirmed payment to be committed, and its init rejects any missing,
 * malformed or conflicting value with IllegalArgumentException. The checks require non-blank,
 * trimmed IDs, positive identities and amount, and PAID status. The amount must match the
 * minor-unit value frozen in the session request.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

/**
 * 支付提交共享的成功事实。
 *
 * 任一字段非法、缺失或互相冲突，对象都不能构造成功。
 */
data class OrderPaymentCommitInput(
    val commandId: String,
    val sessionId: String,
    val paymentRequest: OrderPaymentSessionRequest,
    val factOrigin: OrderPaymentCommitFactOrigin,
    val creationRiskBinding: OrderPaymentCreationRiskBinding?,
    val payment: PendingOrderPayment,
    val finalizeSettlement: Boolean,
    val requireTableClear: Boolean,
) {
    init {
        // An ID with surrounding whitespace, such as " abc", fails even though it is not blank.
        require(commandId.isNotBlank() && commandId == commandId.trim()) { "支付提交缺少规范的命令 ID" }
        require(sessionId.isNotBlank() && sessionId == sessionId.trim()) { "支付提交缺少规范的会话 ID" }
        require(payment.orderId > 0L && payment.paymentId > 0L) { "支付提交缺少订单或支付强身份" }
        require(payment.transactionRecordId > 0L && payment.transactionId.isNotBlank()) { "支付提交缺少稳定交易流水身份" }
        require(payment.paymentMethodId > 0L) { "支付提交缺少有效支付方式" }
        require(payment.payStatus == PayStatus.PAID) { "支付提交只接受已确认到账事实" }
        require(payment.createdAt.isNotBlank()) { "支付提交缺少首次确认时间" }
        require(payment.confirmedBy.isNotBlank()) { "支付提交缺少首次确认操作人" }
        require(payment.amount.signum() > 0) { "支付提交金额无效" }
        require(payment.changeAmount.signum() >= 0) { "支付找零金额无效" }
        // If the conversion throws, the result counts as a mismatch, so the constructor fails
        // through require instead of passing on the conversion's own exception.
        require(
            runCatching {
                CoreMoneyFormatter.toMinorUnit(
                    payment.amount,
                    paymentRequest.currencyScale,
                    paymentRequest.currencyCalculation,
                ) == paymentRequest.requestedMinorUnit
            }.getOrDefault(false),
        ) { "支付提交金额与租约冻结最小货币单位不一致" }
        when (factOrigin) {
            // Remote-confirmed payments may carry a risk binding or none.
            OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED -> Unit
            OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED -> {
                require(creationRiskBinding == null) { "离线支付不能携带远端创建风险锁绑定" }
                require(!payment.paymentNo.isNullOrBlank()) { "离线支付缺少稳定本地支付编号" }
            }
        }
        // Of the four flag combinations, only requireTableClear=true with finalizeSettlement=false
        // is rejected.
        require(finalizeSettlement || !requireTableClear) { "未完成结算的支付命令不能要求清台" }
    }
}
