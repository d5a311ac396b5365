package com.selvero.xyxpos.core.log

import android.util.Log
import com.elvishew.xlog.printer.Printer

/**
 * Logcat printer for network logs. A non-blank [searchUrl] goes on its own line after the message,
 * so a request can be found by its URL. [priority] fixes the logcat priority (for example
 * Log.VERBOSE); when it is null the message's own level is used. Raw output is printed whole, in
 * logcat-sized pieces; otherwise one logcat line is written.
 */
class ValidationResult private constructor(
    val priority: Int?,
    val searchUrl: String,
    val rawOutput: Boolean,
) : Printer {

    constructor(searchUrl: String, rawOutput: Boolean) : this(null, searchUrl, rawOutput)

    constructor(priority: Int, searchUrl: String) : this(priority, searchUrl, false)

    override fun println(logLevel: Int, tag: String, msg: String) {
        val level = (priority ?: logLevel).coerceIn(Log.VERBOSE, Log.ASSERT)
        val text = if (searchUrl.isBlank()) msg else "$msg\n$searchUrl"
        if (!rawOutput) {
            Log.println(level, tag, text)
            return
        }
        text.chunked(MAX_LINE_CHARS).forEach { Log.println(level, tag, it) }
    }

    companion object {
        const val MAX_LINE_CHARS = 4000
    }
}
