/*
 * Pairs a remote payment creation request ID with its request digest, rejecting blank or untrimmed
 * IDs and digests that are not exactly 64 lowercase hex characters.
 */
package com.selvero.xyxpos.core.data.order

/** 远端支付创建风险锁绑定：规范的创建请求 ID 与 64 位小写十六进制请求摘要。 */
data class OrderPaymentCreationRiskBinding(
    val clientRequestId: String,
    val requestFingerprint: String,
) {
    init {
        require(clientRequestId.isNotBlank() && clientRequestId == clientRequestId.trim()) { "支付提交缺少规范的创建请求 ID" }
        require(requestFingerprint.matches(Regex("[0-9a-f]{64}"))) { "支付提交创建请求摘要无效" }
    }
}
