/*
 * Carries a payment result from the remote service. Only shopId and preShow are required, so the
 * coordinator rejects a null id with requireNotNull and overrides orderId and payStatus when
 * confirming.
 */
package com.selvero.xyxpos.core.data.payment

import java.math.BigDecimal

data class RemotePaymentResult(
    val createBy: String?,
    val id: Long?,
    val orderId: Long?,
    val shopId: Long,
    val vipMemId: Long?,
    val status: String?,
    val payNo: String?,
    val code: String?,
    val payStatus: PayStatus?,
    val totalAmount: BigDecimal?,
    val payType: String?,
    val qrCode: String?,
    val payName: String?,
    val payTime: String?,
    val transactionId: String?,
    val sync: Boolean?,
    val preShow: Boolean
)
