/*
 * Receipt for clearing a payment risk hold. The init block rejects any field combination that the
 * clear reason does not allow, so every constructed receipt is already consistent. matches
 * compares it field by field with a core clearance and the expected owner identity.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance

/**
 * 支付风险锁解除回执；权威解除不携带原持有会话，普通解除必须带原持有者身份。
 */
data class OrderPaymentRiskHoldClearReceipt(
    val clientRequestId: String,
    val reason: PaymentCreationRiskHoldClearReason,
    val remotePaymentId: Long?,
    val evidenceReference: String?,
    val holderSn: String?,
    val sessionId: String?,
    val authorityClear: Boolean,
    val clearedAtMillis: Long
) {
    init {
        // An ID such as " abc" fails because it differs from its trimmed form.
        require(
            clientRequestId.isNotBlank() &&
                clientRequestId == clientRequestId.trim()
        ) { "支付风险锁解除缺少规范的客户端请求 ID" }
        // The when lists every reason handled here, and each branch fixes whether a remote payment
        // ID and an evidence reference are required or forbidden.
        when (reason) {
            PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED -> {
                // A committed or canceled payment must name a positive remote ID, for example 42,
                // and must carry no evidence reference.
                require(remotePaymentId != null && remotePaymentId > 0L) {
                    "支付风险锁解除缺少远端支付强身份"
                }
                require(evidenceReference == null) {
                    "支付终态解除不接受模糊人工证据"
                }
            }
            // An expiry needs both the remote ID and a trimmed, non-blank evidence reference.
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED -> {
                require(remotePaymentId != null && remotePaymentId > 0L) {
                    "支付过期解除缺少远端支付强身份"
                }
                require(
                    evidenceReference != null &&
                        evidenceReference.isNotBlank() &&
                        evidenceReference == evidenceReference.trim()
                ) { "支付过期解除缺少后台查单证据" }
            }
            PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED,
            PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED -> {
                // A rejected or failed request never reached a remote payment, so it carries no
                // remote ID but must carry evidence.
                require(remotePaymentId == null) {
                    "支付创建被拒绝时不能携带远端支付 ID"
                }
                require(
                    evidenceReference != null &&
                        evidenceReference.isNotBlank() &&
                        evidenceReference == evidenceReference.trim()
                ) { "支付创建被拒绝时缺少业务响应证据" }
            }
        }
        // An authority clear must leave both owner fields null; an ordinary clear must give both
        // as non-blank values.
        if (authorityClear) {
            require(holderSn == null && sessionId == null) {
                "权威支付风险锁解除回执不能伪装原持有会话"
            }
        } else {
            require(!holderSn.isNullOrBlank() && !sessionId.isNullOrBlank()) {
                "普通支付风险锁解除回执缺少原持有者强身份"
            }
        }
        // Zero or negative timestamps are rejected.
        require(clearedAtMillis > 0L) { "支付风险锁解除回执时间无效" }
    }

    /**
     * Owner fields are compared with the expected values rather than with the clearance, so a
     * receipt with null owner fields matches only when both expected values are null.
     * clearedAtMillis is not compared.
     */
    fun matches(
        clearance: PaymentCreationRiskHoldClearance,
        expectedHolderSn: String?,
        expectedSessionId: String?,
        expectedAuthorityClear: Boolean
    ): Boolean =
        clientRequestId == clearance.clientRequestId &&
            reason == clearance.reason &&
            remotePaymentId == clearance.remotePaymentId &&
            evidenceReference == clearance.evidenceReference &&
            holderSn == expectedHolderSn &&
            sessionId == expectedSessionId &&
            authorityClear == expectedAuthorityClear
}
