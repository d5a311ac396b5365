/*
 * Immutable outcome of one sync data task. Only taskId, success, message and receivedBytes are
 * required. Every other field defaults to false, zero, null, an empty string or an empty list.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskResult(
    val taskId: String,
    val success: Boolean,
    val message: String,
    val receivedBytes: Int,
    val retryable: Boolean = false,
    val errorCode: String = "",
    val leaderSn: String = "",
    val leaderEpoch: Long = 0L,
    val leaderLeaseId: String = "",
    val commandId: String = "",
    val orderId: Long? = null,
    val orderRevision: Int? = null,
    val detailId: Long? = null,
    val paymentId: Long? = null,
    val pendingApproval: Boolean = false,
    val affectedOrderIds: List<Long> = emptyList()
)
