package com.selvero.xyxpos.core.media

import com.selvero.xyxpos.ordersystem.device.BackendHostConfirmationKey

class CoreVideoStartupTimeout {
    @JvmField
    var deadlineMillis = 0L
    @JvmField
    var pausedAtMillis: Any? = null
    @JvmField
    var prepared = false

    // Starts a new generation when the key changes or when forced, and returns the current one.
    @Synchronized
    fun observe(host: BackendHostConfirmationKey?, playWhenReady: Boolean): Long {
        // With playWhenReady true, every call starts a new generation, even for an equal key.
        if ((pausedAtMillis as BackendHostConfirmationKey?) != host || playWhenReady) {
            pausedAtMillis = host
            // Each new generation resets prepared.
            deadlineMillis += 1L
            prepared = false
        }
        return deadlineMillis
    }
}
