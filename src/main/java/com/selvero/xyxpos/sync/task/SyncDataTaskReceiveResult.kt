/*
 * Pairs a task's metadata with its text content and its progress counts.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskReceiveResult(
    val meta: SyncDataTaskMeta,
    val content: String,
    val progress: SyncDataTaskProgress
)
