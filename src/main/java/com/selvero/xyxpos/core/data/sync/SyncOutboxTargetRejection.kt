package com.selvero.xyxpos.core.data.sync

/**
 * Records one target's refusal with its time, error code and message.
 */
data class SyncOutboxTargetRejection(
    val rejectedAtMillis: Long,
    val targetSn: String,
    val errorCode: String,
    val message: String,
)
