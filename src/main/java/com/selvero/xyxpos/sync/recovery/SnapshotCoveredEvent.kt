/*
 * Holds one outbox event's identity fields and a SHA-256 hex of its payload, taken at capture, so
 * later rows can be checked against it.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import java.security.MessageDigest
import kotlin.text.toHexString

internal data class SnapshotCoveredEvent(
    val eventId: String,
    val shopId: Long,
    val eventType: String,
    val sourceSn: String,
    val aggregateId: String?,
    val targetSnsJson: String,
    val payloadSha256: String,
) {
    /**
     * Every stored field except targetSnsJson must match, and the payload is hashed again the same
     * way as in capture, so any edit to it breaks the match.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun matches(entity: SyncOutboxEntity): Boolean =
        entity.eventId == eventId && entity.shopId == shopId &&
            entity.eventType == eventType && entity.sourceSn == sourceSn &&
            entity.aggregateId == aggregateId &&
            MessageDigest.getInstance("SHA-256").digest(entity.payloadJson.toByteArray())
                .toHexString() == payloadSha256
}
