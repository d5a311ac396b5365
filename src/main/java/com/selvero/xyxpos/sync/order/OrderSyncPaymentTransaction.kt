/*
 * Holds one payment transaction row for order sync as an immutable value; only id and paymentId
 * are required, and every other field may be null.
 */
package com.selvero.xyxpos.sync.order

data class OrderSyncPaymentTransaction(
    val id: Long,
    val paymentId: Long,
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
    val deptId: Long?
)
