/*
 * Holds an order's payment creation risk lock together with the device serial and session that own
 * it. Construction validates the core hold fields by building a core hold, then requires both
 * owner fields. toCoreHold converts back to the core form for code that does not track ownership.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource

import java.math.BigDecimal

/**
 * 订单侧的支付创建风险锁，附带权威持有设备与持有会话。
 */
data class OrderPaymentCreationRiskHold(
    val shopId: Long,
    val orderId: Long,
    val clientRequestId: String,
    val orderRevision: Long,
    val amount: BigDecimal,
    val source: PaymentRequestSource,
    val purpose: PaymentCreationPurpose,
    val requestFingerprint: String,
    val phase: PaymentCreationRiskHoldPhase,
    val remotePaymentId: Long?,
    val holderSn: String,
    val sessionId: String
) {
    init {
        // The result is discarded; building it here only runs the core hold's own validation at
        // construction time.
        toCoreHold()
        require(holderSn.isNotBlank()) { "支付风险锁缺少权威持有设备" }
        require(sessionId.isNotBlank()) { "支付风险锁缺少权威持有会话" }
    }

    /**
     * Copies every field except holderSn and sessionId, so the core hold carries no owner
     * identity.
     */
    fun toCoreHold(): PaymentCreationRiskHold = PaymentCreationRiskHold(
        shopId = shopId,
        orderId = orderId,
        clientRequestId = clientRequestId,
        orderRevision = orderRevision,
        amount = amount,
        source = source,
        purpose = purpose,
        requestFingerprint = requestFingerprint,
        phase = phase,
        remotePaymentId = remotePaymentId
    )
}
