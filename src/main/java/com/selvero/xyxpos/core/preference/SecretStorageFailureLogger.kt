/*
 * Logs secret-storage failures under the tag "SecretStorageError". Each error call takes a new id
 * from an atomic counter, then writes the message and, if one is given, the stack trace as a
 * second kind. Each text is split into numbered parts of at most 3000 UTF-8 bytes, and only the
 * last part carries final=true.
 */
package com.selvero.xyxpos.core.preference

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicLong

internal object SecretStorageFailureLogger {
    private val sequence = AtomicLong()

    fun error(message: String, throwable: Throwable?) {
        val id = sequence.incrementAndGet()
        write(id, "message", message)
        if (throwable != null) {
            val writer = StringWriter()
            throwable.printStackTrace(PrintWriter(writer))
            write(id, "exception", writer.toString())
        }
    }

    /** Splits the value into parts of at most 3000 UTF-8 bytes without breaking code points. */
    private fun write(id: Long, kind: String, value: String) {
        var partCount = 0
        var offset = 0
        var partStart = 0
        var partBytes = 0

        fun emit(next: String, finished: Boolean) {
            val index = partCount++
            Log.e(
                "SecretStorageError",
                "id=$id kind=$kind final=$finished part=$index text=$next"
            )
        }

        // An empty value still logs one part with final=true, so every kind ends with a final
        // line.
        if (value.isEmpty()) {
            emit("", true)
            return
        }
        // Counts UTF-8 bytes per code point: 'A' is 1, 'é' is 2, '中' is 3, an emoji is 4 and uses
        // two chars. For example, 1000 Chinese characters fill one part exactly, and the 1001st
        // starts a new one.
        while (offset < value.length) {
            val codePoint = Character.codePointAt(value, offset)
            val encodedBytes = when {
                codePoint <= 0x7f -> 1
                codePoint <= 0x7ff -> 2
                codePoint <= 0xffff -> 3
                else -> 4
            }
            if (partBytes + encodedBytes > 3000) {
                emit(value.substring(partStart, offset), false)
                partStart = offset
                partBytes = 0
            }
            offset += Character.charCount(codePoint)
            partBytes += encodedBytes
        }
        emit(value.substring(partStart), true)
    }
}
