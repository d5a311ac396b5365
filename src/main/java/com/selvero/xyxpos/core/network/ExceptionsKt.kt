/*
 * Splits a log message into chunks whose UTF-8 size stays within a byte limit of at least 256. It
 * prefers to cut just before a newline, and skips newlines that would start a chunk.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.network


public fun splitNetworkLogMessage(maxBytes: Int, message: String): List<String> {
    if (message.isEmpty()) return listOf("")
    val safeMax = if (maxBytes < 256) 256 else maxBytes
    val chunks = mutableListOf<String>()
    var start = 0
    while (start < message.length) {
        while (start < message.length && message[start] == '\n') start++
        if (start >= message.length) break
        var end = -1
        var bytes = 0
        var i = start
        while (i < message.length) {
            val cp = Character.codePointAt(message, i)
            val charLen = Character.charCount(cp)
            // The UTF-8 length of this code point.
            val cpBytes = when {
                cp <= 0x7F -> 1
                cp <= 0x7FF -> 2
                cp <= 0xFFFF -> 3
                else -> 4
            }
            if (bytes + cpBytes > safeMax) break
            bytes += cpBytes
            if (cp == '\n'.code) end = i
            i += charLen
        }
        // Once the rest fits, it becomes the last chunk, trailing newlines included.
        if (i >= message.length) {
            end = message.length
        } else if (end <= start) {
            end = run {
                if (i > start) i else {
                    val cp2 = Character.codePointAt(message, start)
                    start + Character.charCount(cp2)
                }
            }
        }
        chunks.add(message.substring(start, end))
        start = end
    }
    return chunks
}
