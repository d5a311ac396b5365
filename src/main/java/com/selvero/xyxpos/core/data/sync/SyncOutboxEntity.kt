/*
 * One outgoing sync event with its payload, its target and acknowledged SN lists as JSON text, its
 * acknowledgement flags and its retry schedule.
 */
package com.selvero.xyxpos.core.data.sync

data class SyncOutboxEntity(
    val eventId: String, val shopId: Long, val sourceSn: String, val eventType: String, val aggregateId: String,
    val payloadJson: String, val targetSnsJson: String, val acknowledgedSnsJson: String,
    val peerAcknowledged: Boolean,
    val backendRequired: Boolean, val backendAcknowledged: Boolean,
    val state: String, val retryCount: Int, val nextRetryAt: Long,
    val lastError: String?, val createdAt: Long, val updatedAt: Long
)
