package com.selvero.xyxpos.core.data.sync

/**
 * Records one target's refusal with its error code, message and time.
 */
data class SyncOutboxTargetRejection(
    val targetSn: String,
    val errorCode: String,
    val message: String,
    val rejectedAtMillis: Long,
)
