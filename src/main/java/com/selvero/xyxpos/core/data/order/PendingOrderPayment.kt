/*
 * Holds one payment confirmation for an order. The init block throws IllegalArgumentException for
 * a blank operator, a blank channel type code or channel type, or a scan payment that has no
 * transaction channel code.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import java.math.BigDecimal

data class PendingOrderPayment(val createBy: String?, val deskId: Long?, val orderId: Long, val paymentId: Long, val paymentNo: String?, val transactionRecordId: Long, val transactionId: String, val paymentMethodId: Long, val channelId: Long?, val label: String, val channelTypeCode: String, val channelType: String, val transactionChannelCode: String?, val scanPayment: Boolean, val vipMemId: Long?, val amount: BigDecimal, val changeAmount: BigDecimal, val payStatus: PayStatus, val qrCode: String?, val source: PaymentRequestSource, val confirmedBy: String, val isAccountingPayment: Boolean, val createdAt: String) {
    init {
        require(confirmedBy.isNotBlank()) { "支付确认缺少当前操作人" }
        require(channelTypeCode.isNotBlank() && channelType.isNotBlank()) { "支付确认缺少冻结支付渠道属性" }
        // Payments that are not scan payments may leave transactionChannelCode null.
        require(!scanPayment || !transactionChannelCode.isNullOrBlank()) { "扫码支付缺少冻结网关渠道编码" }
    }
}
