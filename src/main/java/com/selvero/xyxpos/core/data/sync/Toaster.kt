package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Sync failure logging that callers reach as `Toaster.logSyncFailure` (project code, not the toast
 * library's `com.hjq.toast.Toaster`).
 */
object Toaster {
    /** Logs the raw detail and the stack trace in log-sized parts, one error line per part. */
    @JvmStatic
    fun logSyncFailure(tag: String, context: String, detail: String?, failure: Exception) {
        syncFailureLogParts(detail.toString(), failure).forEachIndexed { index, part ->
            CoreLogger.e(tag, "$context part=$index $part", null)
        }
    }
}
