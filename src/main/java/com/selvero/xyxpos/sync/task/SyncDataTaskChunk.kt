/*
 * Carries one numbered, Base64-encoded slice of a task's content, along with the task's chunk
 * total.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskChunk(
    val taskId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val dataBase64: String
)
