package com.selvero.xyxpos.core.data.payment

/**
 * QRIS 支付终态事件。
 */
data class QrisPaymentResultEvent(
    val sequence: Long,
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long?,
    val transactionId: String?,
    val source: QrisSessionSource,
    val result: QrisPaymentTerminalResult,
)
