/*
 * Captures an order's payment method and channel as an immutable value whose init block rejects
 * inconsistent data with IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.payment

data class OrderPaymentChannelSnapshot(
    val paymentMethodId: Long,
    val channelId: Long?,
    val label: String,
    val channelTypeCode: String,
    val channelType: String,
    val transactionChannelCode: String?,
    val scanPayment: Boolean,
    val isAccountingPayment: Boolean,
) {
    init {
        require(paymentMethodId > 0L) { "冻结支付方式 ID 无效" }
        require(channelId == null || channelId > 0L) { "冻结支付渠道 ID 无效" }
        require(channelTypeCode.isNotBlank() && channelType.isNotBlank()) {
            "冻结支付渠道属性不完整"
        }
        // A scan payment needs a non-blank transaction channel code, while a non-scan payment may
        // leave that code null.
        require(!scanPayment || !transactionChannelCode.isNullOrBlank()) {
            "冻结扫码支付缺少标准网关渠道编码"
        }
    }
}
