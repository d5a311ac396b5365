/*
 * Typed text body whose timestamp defaults to the wall-clock milliseconds at construction.
 */
package com.selvero.xyxpos.sync.model

data class SyncPayload(
    val type: SyncPayloadType,
    val body: String,
    val timestamp: Long = System.currentTimeMillis(),
)
