/*
 * Writes a message and an optional stack trace to Logcat under the tag "OkHttp", one entry per
 * line. Log.WARN stays WARN and every other level becomes DEBUG.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.core.log

import android.util.Log

public fun androidLog(level: Int, message: String, t: Throwable?) {
    val logLevel = if (level == Log.WARN) Log.WARN else Log.DEBUG
    var logMessage = message
    if (t != null) {
        logMessage = logMessage + "\n" + Log.getStackTraceString(t)
    }
    // Split by line, then by the maximum length Logcat accepts per entry.
    var i = 0
    val length = logMessage.length
    while (i < length) {
        var newline = logMessage.indexOf('\n', i)
        newline = if (newline != -1) newline else length
        do {
            // A line longer than 4000 characters is split, so a 9000-character line becomes 4000,
            // 4000 and 1000.
            val end = minOf(newline, i + 4000)
            Log.println(logLevel, "OkHttp", logMessage.substring(i, end))
            i = end
        } while (i < newline)
        i++
    }
}
