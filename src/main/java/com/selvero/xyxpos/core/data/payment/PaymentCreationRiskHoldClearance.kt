/*
 * Describes why a risk hold for one client request may be released. At construction it checks that
 * the remote payment id and the evidence text fit the chosen reason. Equality and hashing use all
 * four properties.
 */
package com.selvero.xyxpos.core.data.payment

/** 支付风险锁解除凭证；按解除原因校验远端支付 ID 与证据。 */
class PaymentCreationRiskHoldClearance(
    val clientRequestId: String,
    val reason: PaymentCreationRiskHoldClearReason,
    val remotePaymentId: Long? = null,
    val evidenceReference: String? = null,
) {
    init {
        // Uses the same normalised-id rule as the risk hold, so the two request ids compare
        // directly.
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) {
            "支付风险锁解除缺少规范的客户端请求 ID"
        }
        // Branches on the enum's declaration position, not on its name. Ordinals 1 and 2 need a
        // positive remote id and no evidence. Ordinal 3 needs both. Every other ordinal, including
        // 0, needs evidence and no remote id.
        when (reason.ordinal) {
            1, 2 -> {
                require(remotePaymentId != null && remotePaymentId > 0) { "支付风险锁解除缺少远端支付强身份" }
                require(evidenceReference == null) { "支付终态解除不接受模糊人工证据" }
            }
            3 -> {
                require(remotePaymentId != null && remotePaymentId > 0) { "支付过期解除缺少远端支付强身份" }
                // Evidence must be non-blank with no surrounding whitespace, so "ref-1" passes and
                // " ref-1" fails. isNullOrBlank also smart-casts, so trim runs on a non-null
                // value.
                require(!evidenceReference.isNullOrBlank() && evidenceReference == evidenceReference.trim()) {
                    "支付过期解除缺少后台查单证据"
                }
            }
            // 其余原因：支付创建被拒绝
            else -> {
                // This branch reverses the id rule of the others: any remote id, even a positive
                // one, is rejected.
                require(remotePaymentId == null) { "支付创建被拒绝时不能携带远端支付 ID" }
                require(!evidenceReference.isNullOrBlank() && evidenceReference == evidenceReference.trim()) {
                    "支付创建被拒绝时缺少业务响应证据"
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentCreationRiskHoldClearance) return false

        if (clientRequestId != other.clientRequestId) return false
        if (reason != other.reason) return false
        if (remotePaymentId != other.remotePaymentId) return false
        if (evidenceReference != other.evidenceReference) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientRequestId.hashCode()
        result = 31 * result + reason.hashCode()
        result = 31 * result + (remotePaymentId?.hashCode() ?: 0)
        result = 31 * result + (evidenceReference?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaymentCreationRiskHoldClearance(clientRequestId=$clientRequestId, reason=$reason, remotePaymentId=$remotePaymentId, evidenceReference=$evidenceReference)"
    }
}
