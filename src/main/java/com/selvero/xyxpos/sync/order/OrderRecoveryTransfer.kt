/*
 * Splits a found order-recovery snapshot string into chunks and keeps them in memory under a
 * random token for 120 seconds. The response then carries only the token and the chunk count.
 * offer and chunk both run synchronized on this object and share the snapshots map. offer must run
 * before any chunk request for that token. collect is not synchronized: it fetches every index in
 * order through the caller's function and joins the content back together.
 */
package com.selvero.xyxpos.sync.order

import java.util.UUID
import org.json.JSONObject

internal object OrderRecoveryTransfer {
    /**
     * Once expired entries are pruned, an offer fails with ORDER_RECOVERY_BUSY if 8 snapshots are
     * still live.
     */
    private const val MAX_SNAPSHOTS = 8
    private const val MAX_MATERIALIZED_CHUNKS = 64 * 1024
    /**
     * The chunk length is measured in UTF-16 chars, because it bounds substring lengths.
     */
    private const val CHUNK_BYTES = 16_000
    private val snapshots = LinkedHashMap<String, Snapshot>()

    @Synchronized
    fun offer(response: JSONObject, scope: String) {
        // A response that was not found is left untouched and nothing is stored.
        if (!response.getBoolean("found")) return
        val now = System.nanoTime()
        snapshots.entries.removeAll { it.value.expires <= now }
        check(snapshots.size < MAX_SNAPSHOTS) { "ORDER_RECOVERY_BUSY" }
        val snapshot = response.getString("snapshot")
        val chunks = ArrayList<String>()
        // A sequential cursor avoids recomputing large substrings and never splits surrogate pairs.
        var start = 0
        while (start < snapshot.length) {
            var end = minOf(start + CHUNK_BYTES, snapshot.length)
            // If the last char of a chunk would be a high surrogate, the chunk is shortened by
            // one. For example, a high surrogate at index 15,999 gives a first chunk of 15,999
            // chars and a second chunk starting at 15,999. An empty snapshot yields no chunks at
            // all.
            if (end < snapshot.length && snapshot[end - 1].isHighSurrogate()) end--
            chunks.add(snapshot.substring(start, end))
            start = end
        }
        val token = UUID.randomUUID().toString()
        // The expiry is 120,000,000,000 ns, that is 120 seconds, on the monotonic nanoTime clock.
        snapshots[token] = Snapshot(scope, chunks, now + 120_000_000_000L)
        // The response is changed in place, so the caller sends the token and count instead of the
        // text.
        response.remove("snapshot")
        response.put("snapshotId", token)
        response.put("chunks", chunks.size)
    }

    suspend fun collect(response: JSONObject, fetchChunk: suspend (JSONObject) -> JSONObject): JSONObject {
        if (!response.getBoolean("found")) return response
        val token = response.getString("snapshotId")
        val count = response.getInt("chunks")
        // The chunk count must be from 1 to 65,536.
        require(count in 1..MAX_MATERIALIZED_CHUNKS)
        val content = StringBuilder()
        for (index in 0 until count) {
            val chunk = fetchChunk(JSONObject().put("snapshotId", token).put("index", index))
            // Each reply must echo the requested token and index, so a reply out of order or for
            // another snapshot fails.
            require(chunk.getString("snapshotId") == token && chunk.getInt("index") == index)
            content.append(chunk.getString("content"))
        }
        // The original response is copied by reparsing its text, so it stays unchanged. The
        // snapshotId and chunks keys remain in the copy.
        return JSONObject(response.toString()).put("snapshot", content.toString())
    }

    /** One chunk of a live snapshot offered to [scope]; an expired or foreign snapshot fails. */
    @Synchronized
    fun chunk(request: JSONObject, scope: String): JSONObject {
        val token = request.getString("snapshotId")
        val index = request.getInt("index")
        val now = System.nanoTime()
        snapshots.entries.removeAll { it.value.expires <= now }
        // An unknown or expired token fails with IllegalStateException.
        val snapshot = checkNotNull(snapshots[token]) { "ORDER_RECOVERY_EXPIRED snapshotId=$token" }
        check(snapshot.scope == scope) { "ORDER_RECOVERY_SCOPE_MISMATCH snapshotId=$token" }
        // An index outside the stored chunks fails with IllegalArgumentException.
        require(index in snapshot.chunks.indices) { "ORDER_RECOVERY_CHUNK_INVALID index=$index" }
        return JSONObject().put("snapshotId", token).put("index", index).put("content", snapshot.chunks[index])
    }

    /**
     * expires is a nanoTime deadline, which is compared against now when entries are pruned.
     */
    private data class Snapshot(val scope: String, val chunks: ArrayList<String>, val expires: Long)
}
