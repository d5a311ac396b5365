/*
 * Carries one upload task record as immutable values: ids, transport and state strings, an
 * optional request payload and digest, an attempt count and millisecond timestamps.
 */
package com.selvero.xyxpos.core.data.order

/**
 * As a data class, equality and copy() cover all nineteen fields, so a state change means building
 * a new instance.
 */
data class OrderProcessUploadTaskEntity(
    val deptId: Long,
    val processId: Long,
    val orderId: Long?,
    val recordId: Long?,
    val ownerSn: String?,
    val transport: String,
    val state: String,
    val boundaryId: String?,
    val boundaryType: String?,
    val requestPayload: String?,
    val requestDigest: String?,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val leaseToken: String?,
    val leaseUntilMillis: Long,
    val lastError: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val acknowledgedAtMillis: Long?
)
