package com.selvero.xyxpos.core.network

import okhttp3.Request

/**
 * Hooks of the backend client set at application start.
 */
object TuplesKt {
    /**
     * Checked before every backend request; throwing stops the call before it is sent. Unset,
     * every request proceeds.
     */
    @Volatile
    @JvmField
    var requireAllowed: ((Request) -> Unit)? = null
}
