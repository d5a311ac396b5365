package com.selvero.xyxpos.core.data.sync

private const val LOG_PART_LENGTH = 800

/** Splits the raw payload and the stack trace into log-sized parts without cutting a surrogate pair. */
internal fun syncFailureLogParts(raw: String?, failure: Exception): Sequence<String> = sequence {
    val text = "raw=$raw\n${failure.stackTraceToString()}"
    var start = 0
    while (start < text.length) {
        var end = minOf(start + LOG_PART_LENGTH, text.length)
        // If index 799 holds a high surrogate, the part ends at 799, so the whole pair starts the
        // next part.
        if (end < text.length && Character.isHighSurrogate(text[end - 1])) {
            end--
        }
        yield(text.substring(start, end))
        start = end
    }
}
