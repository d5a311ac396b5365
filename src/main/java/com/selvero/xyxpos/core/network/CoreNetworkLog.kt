package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Sink of the full-text network log; used only while log redaction is off.
 */
internal object CoreNetworkLog {
    fun write(value: String) {
        CoreLogger.network("CoreNetwork", value, "", true)
    }
}
