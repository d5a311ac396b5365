/*
 * Holds chunk and byte counts received so far for one task.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskProgress(
    val taskId: String,
    val receivedChunks: Int,
    val totalChunks: Int,
    val receivedBytes: Int
)
