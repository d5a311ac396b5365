/*
 * Holds a parsed task message; decodeMessage sets kind plus only the matching payload, and the
 * other payloads stay null.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskMessage(
    val kind: SyncDataTaskMessageKind,
    val meta: SyncDataTaskMeta? = null,
    val chunk: SyncDataTaskChunk? = null,
    val complete: SyncDataTaskComplete? = null,
    val result: SyncDataTaskResult? = null
)
