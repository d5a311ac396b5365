/*
 * Pairs payment transaction fee, channel and status fields with a shopId; every field is nullable
 * and counts in equality.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentTransactionSyncFact(
    val id: Long?,
    val paymentId: Long?,
    val shopId: Long?,
    val totalFee: Long?,
    val status: String?,
    val transactionId: String?,
    val channel: String?,
    val actualFee: Long?,
    val payStatus: String?,
    val subMchId: String?,
    val createTime: String?,
)
