/*
 * Proof of the last successful release, kept so that a repeated release by the same session and
 * holder is accepted again.
 */
package com.selvero.xyxpos.sync.payment

data class OrderPaymentSessionReleaseReceipt(
    val sessionId: String,
    val holderSn: String,
    val releasedAtMillis: Long
) {
    init {
        require(sessionId.isNotBlank()) { "支付租约释放回执缺少会话 ID" }
        require(holderSn.isNotBlank()) { "支付租约释放回执缺少持有设备" }
        require(releasedAtMillis > 0L) { "支付租约释放回执时间无效" }
    }
}
