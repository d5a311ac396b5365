package com.selvero.xyxpos.sync.task

/**
 * A task ready to send: its metadata and the UTF-8 content bytes the chunks are cut from.
 */
class SyncDataTaskPlan(
    val meta: SyncDataTaskMeta,
    val contentBytes: ByteArray
)
