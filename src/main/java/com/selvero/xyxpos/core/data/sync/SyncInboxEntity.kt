/*
 * One received sync event with its state, timestamps and optional processing time and error.
 */
package com.selvero.xyxpos.core.data.sync

data class SyncInboxEntity(
    val eventId: String, val shopId: Long, val sourceSn: String, val eventType: String,
    val state: String, val receivedAt: Long, val processedAt: Long?, val lastError: String?
)
