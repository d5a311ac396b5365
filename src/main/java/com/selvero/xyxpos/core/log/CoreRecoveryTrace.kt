/*
 * Logs the stages of one recovery operation under an id made from its start time in nanoseconds
 * and a shared counter, so traces that start at the same instant still get distinct ids. Event and
 * failure lines carry the elapsed milliseconds and the context. body logs a redacted payload in
 * pieces on the network channel and then closes with a summary event.
 */
package com.selvero.xyxpos.core.log

import java.util.concurrent.atomic.AtomicLong

internal class CoreRecoveryTrace(val operation: String, val context: String) {
    val startedAt: Long = System.nanoTime()
    /**
     * Looks like "123456789-1"; the counter is shared by all instances.
     */
    val id: String = "${startedAt}-${sequence.incrementAndGet()}"

    fun event(stage: String = "round_started", details: String = "") {
        CoreLogger.i("OfflineRecovery", message(stage, details))
    }

    fun failure(stage: String, error: Exception) {
        CoreLogger.e("OfflineRecovery", message(stage, ""), error)
    }

    fun body(stage: String, rawBody: String) {
        val body = CoreLogRedactor.redact(rawBody)
        var offset = 0
        var parts = 0
        var bytes = 0
        // Logs the body in parts of at most 3000 UTF-8 bytes each.
        while (offset < body.length) {
            var next = offset
            var count = 0
            while (next < body.length) {
                // Counts the UTF-8 bytes of each code point. A surrogate pair advances two chars
                // and counts 4 bytes, so a part never splits a pair. For example, 1000 three-byte
                // characters fill exactly 3000 bytes.
                val codePoint = Character.codePointAt(body, next)
                val encodedBytes = when {
                    codePoint <= 0x7F -> 1
                    codePoint <= 0x7FF -> 2
                    codePoint <= 0xFFFF -> 3
                    else -> 4
                }
                if (count + encodedBytes > 3000) break
                count += encodedBytes
                next += Character.charCount(codePoint)
            }
            parts += 1
            bytes += count
            val value = body.substring(offset, next)
            CoreLogger.network(
                "OfflineRecovery",
                "recoveryId=$id operation=$operation stage=$stage part=$parts raw=$value",
            )
            offset = next
        }
        // For stage "response" this logs "response_end" with the part count and total bytes; an
        // empty body gives parts=0 utf8Bytes=0.
        event("${stage}_end", "parts=$parts utf8Bytes=$bytes")
    }

    private fun message(stage: String, details: String): String {
        // Integer division truncates, so 1.9 ms shows as 1.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        return "recoveryId=$id operation=$operation stage=$stage elapsedMs=$elapsedMs $context $details"
    }

    private companion object {
        val sequence = AtomicLong()
    }
}
