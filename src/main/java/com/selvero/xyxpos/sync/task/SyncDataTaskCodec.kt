/*
 * Converts text content into a chunked-transfer plan and parses incoming JSON task messages.
 * buildStablePlan encodes the content as UTF-8, derives a task id from the content type and a
 * SHA-256 of the bytes, and records the size, the 32 KiB chunk count and an MD5 checksum in
 * SyncDataTaskMeta. decodeMessage reads a taskKind field and fills only the matching one of the
 * message's meta, chunk, complete or result slots. decodeChunkBytes turns one chunk's Base64
 * payload back into bytes. The object keeps no state, so its calls can happen in any order.
 */
package com.selvero.xyxpos.sync.task

import android.util.Base64
import com.alibaba.fastjson.JSON
import java.security.MessageDigest

object SyncDataTaskCodec {

    /**
     * 32768 bytes; it drives the chunk count and is also copied into meta.chunkSize.
     */
    private const val DEFAULT_CHUNK_SIZE = 32 * 1024

    fun buildStablePlan(
        fileName: String,
        content: String,
        contentType: String
    ): SyncDataTaskPlan {
        // Sizes, hashes and chunking all use the UTF-8 byte count rather than the character count,
        // so non-ASCII text gives more bytes than characters.
        val bytes = content.toByteArray(Charsets.UTF_8)
        // The id depends only on the content type and the bytes, so the same content under a
        // different fileName gets the same id.
        val taskId = stableTaskId(contentType, bytes)
        require(taskId.isNotBlank()) { "Task id must not be blank" }
        // Example: 70,000 bytes / 32,768 = 2.14, which rounds up to 3 chunks; empty content gives
        // 0, which is raised to 1, so a plan always has at least one chunk.
        val totalChunks = kotlin.math.ceil(bytes.size.toDouble() / DEFAULT_CHUNK_SIZE).toInt().coerceAtLeast(1)
        // MD5 is taken over the whole content, not per chunk, and written as 32 lowercase hex
        // characters.
        val checksum = MessageDigest.getInstance("MD5").digest(bytes).toLowercaseHex()
        val meta = SyncDataTaskMeta(
            taskId = taskId,
            fileName = fileName,
            contentType = contentType,
            totalBytes = bytes.size,
            totalChunks = totalChunks,
            chunkSize = DEFAULT_CHUNK_SIZE,
            checksum = checksum
        )
        val plan = SyncDataTaskPlan(
            meta = meta,
            contentBytes = bytes
        )
        // A failed check throws IllegalArgumentException, so no plan is returned.
        require(bytes.size == meta.totalBytes) { "Task content size does not match metadata" }
        require(meta.chunkSize > 0) { "Task chunk size must be positive" }
        require(meta.totalChunks > 0) { "Task chunk count must be positive" }
        return plan
    }

    fun decodeChunkBytes(chunk: SyncDataTaskChunk): ByteArray {
        // Only the standard Base64 alphabet (ASCII letters, digits, '+', '/', '=') is accepted
        require(chunk.dataBase64.all {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '+' || it == '/' || it == '='
        }) {
            "Invalid Base64 alphabet taskId=${chunk.taskId} chunkIndex=${chunk.chunkIndex}"
        }
        // An empty payload passes the check and decodes to an empty array; whitespace and line
        // breaks fail the check above, and malformed padding makes Base64.decode throw
        // IllegalArgumentException.
        return Base64.decode(chunk.dataBase64, Base64.NO_WRAP)
    }

    /**
     * Returns null when the body cannot be parsed as JSON or taskKind names no known kind, but
     * throws IllegalArgumentException when that kind's own object is missing.
     */
    fun decodeMessage(body: String): SyncDataTaskMessage? {
        val root = runCatching { JSON.parseObject(body) }.getOrNull() ?: return null
        // A missing taskKind becomes an empty string, which matches no kind; the match is
        // case-sensitive against the enum names.
        val taskKind = root.getString("taskKind").orEmpty()
        val kind = SyncDataTaskMessageKind.entries.firstOrNull { it.name == taskKind } ?: return null
        return when (kind) {
            SyncDataTaskMessageKind.META -> {
                // Absent meta fields are not rejected: strings become empty and numbers become 0
                // through getIntValue.
                val meta = root.getJSONObject("meta") ?: throw IllegalArgumentException("Missing task metadata")
                SyncDataTaskMessage(
                    kind = kind,
                    meta = SyncDataTaskMeta(
                        taskId = meta.getString("taskId").orEmpty(),
                        fileName = meta.getString("fileName").orEmpty(),
                        contentType = meta.getString("contentType").orEmpty(),
                        totalBytes = meta.getIntValue("totalBytes"),
                        totalChunks = meta.getIntValue("totalChunks"),
                        chunkSize = meta.getIntValue("chunkSize"),
                        checksum = meta.getString("checksum").orEmpty()
                    )
                )
            }

            SyncDataTaskMessageKind.CHUNK -> {
                // The same defaults apply here: a missing chunkIndex reads as 0 and a missing
                // payload as an empty string.
                val chunk = root.getJSONObject("chunk") ?: throw IllegalArgumentException("Missing task chunk")
                SyncDataTaskMessage(
                    kind = kind,
                    chunk = SyncDataTaskChunk(
                        chunkIndex = chunk.getIntValue("chunkIndex"),
                        totalChunks = chunk.getIntValue("totalChunks"),
                        taskId = chunk.getString("taskId").orEmpty(),
                        dataBase64 = chunk.getString("dataBase64").orEmpty()
                    )
                )
            }

            SyncDataTaskMessageKind.COMPLETE -> {
                val complete = root.getJSONObject("complete")
                    ?: throw IllegalArgumentException("Missing task completion")
                SyncDataTaskMessage(
                    kind = kind,
                    complete = SyncDataTaskComplete(complete.getString("taskId").orEmpty())
                )
            }

            SyncDataTaskMessageKind.RESULT -> {
                // Only retryable must be present. orderId, orderRevision, detailId and paymentId
                // stay null when absent, and booleans default to false. Each affectedOrderIds
                // entry must be a number or the cast throws ClassCastException; a missing array
                // yields an empty list.
                val result = root.getJSONObject("result") ?: throw IllegalArgumentException("Missing task result")
                SyncDataTaskMessage(
                    kind = kind,
                    result = SyncDataTaskResult(
                        success = result.getBooleanValue("success"),
                        taskId = result.getString("taskId").orEmpty(),
                        message = result.getString("message").orEmpty(),
                        receivedBytes = result.getIntValue("receivedBytes"),
                        retryable = result.getBoolean("retryable")
                            ?: throw IllegalArgumentException("Missing task retryable result"),
                        errorCode = result.getString("errorCode").orEmpty(),
                        leaderSn = result.getString("leaderSn").orEmpty(),
                        leaderEpoch = result.getLongValue("leaderEpoch"),
                        leaderLeaseId = result.getString("leaderLeaseId").orEmpty(),
                        commandId = result.getString("commandId").orEmpty(),
                        orderId = result.getLong("orderId"),
                        orderRevision = result.getInteger("orderRevision"),
                        detailId = result.getLong("detailId"),
                        paymentId = result.getLong("paymentId"),
                        pendingApproval = result.getBooleanValue("pendingApproval"),
                        affectedOrderIds = result.getJSONArray("affectedOrderIds")
                            ?.map { (it as Number).toLong() }
                            .orEmpty()
                    )
                )
            }
        }
    }

    private fun stableTaskId(contentType: String, bytes: ByteArray): String {
        // Example: "Order/Items v2" becomes "order_items_v2". A type with no letters or digits,
        // such as "//", trims to blank and falls back to "task". The 32-character cut comes after
        // trimming, so a trailing underscore can remain.
        val slug = contentType.lowercase()
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
            .ifBlank { "task" }
            .take(32)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).toLowercaseHex()
        // The id is the slug, a hyphen, and the 64 hex characters of the SHA-256 digest.
        return "$slug-$digest"
    }

    fun ByteArray.toLowercaseHex(): String = buildString(size * 2) {
        for (byte in this@toLowercaseHex) {
            // Masking with 0xff maps a negative byte into 0..255, so -1 becomes 255 and prints as
            // "ff"; the high nibble is written first, so 10 gives "0a".
            val value = byte.toInt() and 0xff
            append("0123456789abcdef"[value ushr 4])
            append("0123456789abcdef"[value and 0x0f])
        }
    }
}
