package com.selvero.xyxpos.core.download

import com.selvero.xyxpos.core.log.CoreLogger

internal fun i(message: String) {
    CoreLogger.i("CoreDownload", message)
}

/** A warning with the error's stack trace, if there is one. */
internal fun w(tag: String, message: String, error: Throwable?) {
    CoreLogger.w(tag, if (error == null) message else "$message\n${error.stackTraceToString()}")
}
