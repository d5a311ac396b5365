package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.sync.model.SyncPayload

class BusinessMessageManager {
    /**
     * One outbox event prepared for replay, with its payload, size and target terminals.
     */
    data class PendingBusinessReplay(
        val event: SyncOutboxEntity,
        val message: BusinessMessage,
        val payload: SyncPayload,
        val payloadBytes: Long,
        val targetSns: MutableList<String>,
    )

    data class ReplayTargetBatchKey(
        val targetSn: String,
    )

    data class InMemoryMessageReservation(
        val updatedAtMillis: Long,
        val processed: Boolean,
    )

}
