/*
 * Reassembles a payload that arrives as Base64 chunks over separate start, chunk and complete
 * calls, and returns it as UTF-8 text after checking metadata limits, per-chunk sizes and an MD5
 * checksum. Sessions live in one shared map keyed by a scope string plus task id, and the
 * synchronized entry points guard it. Each entry point first drops sessions that have been idle
 * longer than the TTL. The expected order is onStart, then onChunk for each index in any order,
 * then onComplete, which removes the session before it validates anything.
 */
package com.selvero.xyxpos.sync.task

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Every timestamp and TTL comparison reads this clock, so passing a fixed function controls when
 * sessions expire.
 */
class SyncDataTaskReceiver(
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {

    // Chunks map chunk index to decoded bytes, and lastTouchedAtMillis is refreshed by a repeated
    // start and by each accepted chunk.
    internal data class ReceiveSession(
        val meta: SyncDataTaskMeta,
        var lastTouchedAtMillis: Long,
        val chunks: LinkedHashMap<Int, ByteArray> = linkedMapOf(),
    )

    // Sessions keyed by (sessionScope, taskId).
    internal val sessions = linkedMapOf<Pair<String, String>, ReceiveSession>()

    @Synchronized
    fun onStart(meta: SyncDataTaskMeta, sessionScope: String) {
        purgeExpiredSessions()
        require(meta.taskId.isNotBlank()) { "Task id is blank" }
        require(meta.taskId.length <= MAX_TASK_ID_LENGTH) { "Task id is too long" }
        require(meta.fileName.length <= MAX_FILE_NAME_LENGTH) { "Task ${meta.taskId} file name is too long" }
        require(CONTENT_TYPE_PATTERN.matches(meta.contentType)) {
            "Task ${meta.taskId} content type is invalid: ${meta.contentType}"
        }
        require(meta.totalBytes >= 0) { "Task ${meta.taskId} total bytes is invalid: ${meta.totalBytes}" }
        require(meta.totalBytes <= MAX_TOTAL_BYTES) {
            "Task ${meta.taskId} is too large: ${meta.totalBytes}"
        }
        require(meta.totalChunks > 0) { "Task ${meta.taskId} total chunks is invalid: ${meta.totalChunks}" }
        require(meta.totalChunks <= MAX_TOTAL_CHUNKS) {
            "Task ${meta.taskId} has too many chunks: ${meta.totalChunks}"
        }
        require(meta.chunkSize > 0) { "Task ${meta.taskId} chunk size is invalid: ${meta.chunkSize}" }
        require(meta.chunkSize <= MAX_CHUNK_SIZE) {
            "Task ${meta.taskId} chunk is too large: ${meta.chunkSize}"
        }
        require(MD5_PATTERN.matches(meta.checksum)) { "Task ${meta.taskId} checksum is invalid" }
        // An empty payload still travels as one (empty) chunk.
        val expectedChunkCount = maxOf(
            1L,
            (meta.totalBytes.toLong() + meta.chunkSize.toLong() - 1L) / meta.chunkSize.toLong()
        )
        /**
         * Ceiling division computed in Long so the sum cannot overflow: totalBytes 1000 with
         * chunkSize 300 gives (1000+299)/300 = 4, and totalBytes 0 gives max(1, 0) = 1.
         */
        require(meta.totalChunks.toLong() == expectedChunkCount) {
            "Task ${meta.taskId} metadata chunk count mismatch: ${meta.totalChunks}/$expectedChunkCount"
        }
        val sessionKey = sessionScope to meta.taskId
        val existing = sessions[sessionKey]
        /**
         * Repeating start with identical metadata only refreshes the timestamp and reports current
         * progress, while any differing field fails the check.
         */
        if (existing != null) {
            check(existing.meta == meta) { "Task ${meta.taskId} metadata conflict" }
            existing.lastTouchedAtMillis = nowProvider()
            progress(sessionKey)
            return
        }
        /**
         * Runs after the purge, so expired sessions free their slots, and a repeated start for an
         * existing session never reaches this cap.
         */
        if (sessions.size >= MAX_ACTIVE_SESSIONS) {
            throw SyncTaskReceiveUnavailableException(
                errorCode = "TASK_RECEIVER_BUSY",
                message = "Too many active task sessions: ${sessions.size}",
            )
        }
        sessions[sessionKey] = ReceiveSession(
            meta = meta,
            lastTouchedAtMillis = nowProvider(),
        )
        progress(sessionKey)
    }

    @Synchronized
    fun onChunk(chunk: SyncDataTaskChunk, sessionScope: String): SyncDataTaskProgress {
        purgeExpiredSessions()
        val sessionKey = sessionScope to chunk.taskId
        // A chunk for an unknown or already purged session is discarded and reported as zero
        // progress instead of throwing.
        val session = sessions[sessionKey] ?: return SyncDataTaskProgress(
            taskId = chunk.taskId,
            receivedChunks = 0,
            totalChunks = chunk.totalChunks,
            receivedBytes = 0,
        )
        check(chunk.totalChunks == session.meta.totalChunks) {
            "Task ${chunk.taskId} total chunks mismatch: ${chunk.totalChunks}/${session.meta.totalChunks}"
        }
        check(chunk.chunkIndex in 0 until session.meta.totalChunks) {
            "Task ${chunk.taskId} chunk index out of range: ${chunk.chunkIndex}"
        }
        // Only the last chunk may be shorter: totalBytes 1000, chunkSize 300, index 3 expects 1000
        // - 900 = 100 bytes, and an empty payload expects 0 bytes at index 0.
        val expectedChunkBytes = if (chunk.chunkIndex == session.meta.totalChunks - 1) {
            session.meta.totalBytes - chunk.chunkIndex * session.meta.chunkSize
        } else {
            session.meta.chunkSize
        }
        // Upper bound of the Base64 length for the expected chunk, with a little slack.
        val maxEncodedBytes = ((expectedChunkBytes.toLong() + 2L) / 3L * 4L + 4L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
        // Rejects oversized text before it is decoded: 100 expected bytes allow (102/3)*4 + 4 =
        // 140 characters.
        check(chunk.dataBase64.length <= maxEncodedBytes) {
            "Task ${chunk.taskId} encoded chunk is too large: ${chunk.dataBase64.length}/$maxEncodedBytes"
        }
        val decoded = SyncDataTaskCodec.decodeChunkBytes(chunk)
        check(expectedChunkBytes >= 0 && decoded.size == expectedChunkBytes) {
            "Task ${chunk.taskId} chunk size mismatch: index=${chunk.chunkIndex}, ${decoded.size}/$expectedChunkBytes"
        }
        // A resent chunk is accepted only if its bytes are identical, so retries do not change the
        // stored data.
        val existingChunk = session.chunks[chunk.chunkIndex]
        if (existingChunk != null) {
            check(existingChunk.contentEquals(decoded)) {
                "Task ${chunk.taskId} duplicate chunk content conflict: ${chunk.chunkIndex}"
            }
        }
        session.chunks[chunk.chunkIndex] = decoded
        session.lastTouchedAtMillis = nowProvider()
        return progress(sessionKey)
    }

    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun onComplete(complete: SyncDataTaskComplete, sessionScope: String): SyncDataTaskReceiveResult {
        purgeExpiredSessions()
        val sessionKey = sessionScope to complete.taskId
        // The session is removed before validation, so any failure below discards every received
        // chunk and the sender must start over.
        val session = sessions.remove(sessionKey)
            ?: throw SyncTaskReceiveUnavailableException(
                errorCode = "TASK_SESSION_MISSING",
                message = "Task session not found: ${complete.taskId}, scope=$sessionScope",
            )
        // Every stored index passed the range check, so an equal count means each index from 0 to
        // totalChunks-1 is present.
        check(session.chunks.size == session.meta.totalChunks) {
            "Task ${complete.taskId} chunk missing: ${session.chunks.size}/${session.meta.totalChunks}"
        }

        // Sized from metadata, and each chunk's length was already checked against its slot, so
        // the copies stay within bounds.
        val aggregated = ByteArray(session.meta.totalBytes)
        var offset = 0
        for (index in 0 until session.meta.totalChunks) {
            val bytes = requireNotNull(session.chunks[index]) {
                "Task ${complete.taskId} chunk index missing: $index"
            }
            bytes.copyInto(aggregated, destinationOffset = offset)
            offset += bytes.size
        }
        check(offset == session.meta.totalBytes) {
            "Task ${complete.taskId} total bytes mismatch: $offset/${session.meta.totalBytes}"
        }

        val checksum = MessageDigest.getInstance("MD5").digest(aggregated)
        // Hex digest compared without regard to case, because the metadata pattern accepts upper-
        // or lower-case checksums.
        val remoteChecksum = with(SyncDataTaskCodec) { checksum.toLowercaseHex() }
        check(remoteChecksum.equals(session.meta.checksum, ignoreCase = true)) {
            "Task ${complete.taskId} checksum mismatch"
        }

        // Malformed UTF-8 sequences are replaced rather than rejected, because this conversion
        // uses the String decoder.
        val text = aggregated.toString(Charsets.UTF_8)
        val progress = SyncDataTaskProgress(
            taskId = complete.taskId,
            receivedChunks = session.meta.totalChunks,
            totalChunks = session.meta.totalChunks,
            receivedBytes = offset,
        )
        return SyncDataTaskReceiveResult(
            meta = session.meta,
            content = text,
            progress = progress,
        )
    }

    // Recomputes received bytes by summing the stored chunks on each call; it throws if the
    // session is absent, so callers invoke it only after storing or finding one.
    private fun progress(sessionKey: Pair<String, String>): SyncDataTaskProgress {
        val taskId = sessionKey.second
        val session = sessions[sessionKey]
            ?: error("Task session not found: $sessionKey")
        val receivedBytes = session.chunks.values.sumOf { it.size }
        return SyncDataTaskProgress(
            taskId = taskId,
            receivedChunks = session.chunks.size,
            totalChunks = session.meta.totalChunks,
            receivedBytes = receivedBytes,
        )
    }

    // Drops sessions that have not been touched within the TTL.
    private fun purgeExpiredSessions() {
        // The comparison is strict, so a session touched exactly TTL ago survives: at now 200000,
        // sessions touched before 80000 are removed.
        val expiredBefore = nowProvider() - SESSION_TTL_MS
        val iterator = sessions.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.lastTouchedAtMillis < expiredBefore) {
                iterator.remove()
            }
        }
    }

    // The 33,554,432 total is 32 MiB and 262,144 is 256 KiB, so the total-bytes limit is reached
    // well before 4096 full chunks. Content types must be a lowercase identifier of at most 64
    // characters.
    private companion object {
        const val MAX_TASK_ID_LENGTH = 128
        const val MAX_FILE_NAME_LENGTH = 255
        const val MAX_ACTIVE_SESSIONS = 4
        const val MAX_TOTAL_BYTES = 33_554_432
        const val MAX_TOTAL_CHUNKS = 4096
        const val MAX_CHUNK_SIZE = 262_144
        const val SESSION_TTL_MS = 120_000L
        val MD5_PATTERN = Regex("^[0-9a-fA-F]{32}$")
        val CONTENT_TYPE_PATTERN = Regex("^[a-z][a-z0-9_]{0,63}$")
    }
}
