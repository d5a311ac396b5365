/*
 * Records a guard held for one client request while a payment is being created. It ties the
 * request id to the order, revision, amount, source, purpose and fingerprint that request was made
 * for. The constructor applies the same id, amount and fingerprint rules as the creation
 * operation. It adds a normalised client request id and a phase that decides whether a remote
 * payment id is present. Equality and hashing use all ten properties.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

/** 支付创建风险锁；REMOTE_BOUND 阶段必须且只能携带远端支付 ID。 */
class PaymentCreationRiskHold(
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
) {
    init {
        require(shopId > 0) { "支付风险锁缺少有效店铺 ID" }
        require(orderId > 0) { "支付风险锁缺少有效订单 ID" }
        // Rejects blank ids and ids with surrounding whitespace, so " r1" fails while "r1" passes.
        // This keeps ids comparable by plain equality.
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) {
            "支付风险锁缺少规范的客户端请求 ID"
        }
        require(orderRevision >= 0) { "支付风险锁订单修订不能小于零" }
        require(amount > BigDecimal.ZERO) { "支付风险锁金额必须大于零" }
        // Reuses the shared 64-lowercase-hex pattern declared beside the creation operation.
        require(REQUEST_FINGERPRINT_PATTERN.matcher(requestFingerprint).matches()) {
            "支付风险锁请求指纹无效"
        }
        // Only the sign of a present remote id is checked here. Whether the id may be present at
        // all is decided by the phase rule below.
        require(remotePaymentId == null || remotePaymentId > 0) { "支付风险锁支付 ID 无效" }
        // This works as an if-and-only-if. REMOTE_BOUND requires a positive remote id, and every
        // other phase requires null.
        require((phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND) == (remotePaymentId != null)) {
            "支付风险锁阶段与远端支付 ID 不一致"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentCreationRiskHold) return false

        if (shopId != other.shopId) return false
        if (orderId != other.orderId) return false
        if (clientRequestId != other.clientRequestId) return false
        if (orderRevision != other.orderRevision) return false
        // BigDecimal equality is scale-sensitive, so 5.0 and 5.00 make two holds unequal.
        if (amount != other.amount) return false
        if (source != other.source) return false
        if (purpose != other.purpose) return false
        if (requestFingerprint != other.requestFingerprint) return false
        if (phase != other.phase) return false
        if (remotePaymentId != other.remotePaymentId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shopId.hashCode()
        result = 31 * result + orderId.hashCode()
        result = 31 * result + clientRequestId.hashCode()
        result = 31 * result + orderRevision.hashCode()
        result = 31 * result + amount.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + purpose.hashCode()
        result = 31 * result + requestFingerprint.hashCode()
        result = 31 * result + phase.hashCode()
        result = 31 * result + (remotePaymentId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaymentCreationRiskHold(shopId=$shopId, orderId=$orderId, clientRequestId=$clientRequestId, orderRevision=$orderRevision, amount=$amount, source=$source, purpose=$purpose, requestFingerprint=$requestFingerprint, phase=$phase, remotePaymentId=$remotePaymentId)"
    }
}
