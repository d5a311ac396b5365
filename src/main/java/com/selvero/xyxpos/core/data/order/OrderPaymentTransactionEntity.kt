/*
 * Holds one payment transaction record for an order payment as an immutable value; every field is
 * nullable, so absent data stays null.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentTransactionEntity(
    val id: Long?,
    val paymentId: Long?,
    val transactionId: String?,
    val channel: String?,
    val transactionState: String?,
    val payStatus: String?,
    val codeUrl: String?,
    val payAppName: String?,
    val callbackMsg: String?,
    val actualFee: Long?,
    val totalFee: Long?,
    val subMchId: String?,
    val createTime: String?,
    val updateTime: String?,
    val deptId: Long?,
)
