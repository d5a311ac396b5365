package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建请求的快照。
 */
data class PaymentCreationCommitContext(
    /** 客户端请求 ID。 */
    val clientRequestId: String,
    /** 请求指纹。 */
    val requestFingerprint: String,
    val source: PaymentRequestSource,
    val channelSnapshot: OrderPaymentChannelSnapshot?
)
