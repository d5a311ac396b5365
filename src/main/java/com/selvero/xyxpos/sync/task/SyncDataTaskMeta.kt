/*
 * Describes a whole task's content, as built by buildStablePlan or read from a META message.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskMeta(
    val taskId: String,
    val fileName: String,
    val contentType: String,
    val totalBytes: Int,
    val totalChunks: Int,
    val chunkSize: Int,
    val checksum: String
)
