/*
 * Holds an immutable snapshot of a pending QRIS scan payment, tying the order and amount to a
 * payment channel snapshot and the remote payment record; the init checks also run again on every
 * copy() call.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/**
 * QRIS 扫码支付的待支付会话快照。
 */
data class QrisPendingSession(
    val shopId: Long,
    val orderId: Long,
    val methodId: Long,
    val amount: BigDecimal,
    val changeAmount: BigDecimal,
    val deskId: Long?,
    val source: QrisSessionSource,
    val finalizeSettlement: Boolean,
    val channelSnapshot: OrderPaymentChannelSnapshot,
    val remotePayment: RemotePaymentResult,
    val createdAtMillis: Long,
) {
    init {
        require(shopId > 0L && orderId > 0L && methodId > 0L) { "QRIS 会话业务身份无效" }
        // Amount must be strictly positive, so 0.00 fails because its signum is 0.
        require(amount.signum() > 0 && createdAtMillis > 0L) { "QRIS 会话金额或创建时间无效" }
        // Each failed require throws IllegalArgumentException with the message shown.
        require(channelSnapshot.paymentMethodId == methodId) { "QRIS 会话支付方式与渠道快照不匹配" }
        require(channelSnapshot.scanPayment) { "QRIS 会话渠道快照不是扫码支付" }
    }
}
