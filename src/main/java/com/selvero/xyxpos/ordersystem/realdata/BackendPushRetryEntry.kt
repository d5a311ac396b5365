/*
 * Retry state of one push batch; its key is rebuilt from identity and batchNo on each access, so
 * counters and timestamps never change it.
 */
package com.selvero.xyxpos.ordersystem.realdata

internal data class BackendPushRetryEntry(
    val identity: BackendPushIdentity,
    val batchNo: String,
    val payload: String?,
    val retryCount: Int,
    val nextRetryAtMillis: Long,
    val createdAtMillis: Long,
    val lastError: String?,
    val processingAttemptId: String?,
    val processingProcessId: String
) {
    val key: BackendPushRetryKey
        get() = backendPushRetryKey(identity, batchNo)
}
