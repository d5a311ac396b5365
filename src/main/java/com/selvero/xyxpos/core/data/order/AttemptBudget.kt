package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Failed attempts per key within one round of a retry queue. A key that reached [maxAttempts]
 * waits until its entry is removed (the key was delivered, or the round budget was cleared).
 */
class AttemptBudget(val maxAttempts: Int) {
    @JvmField
    val map: MutableMap<String, Int> = ConcurrentHashMap()

    /** Counts one failure of [key]; true while the key still has attempts left in this round. */
    @Synchronized
    fun failed(key: String, error: Exception): Boolean {
        val attempts = (map[key] ?: 0) + 1
        map[key] = attempts
        if (attempts >= maxAttempts) {
            CoreLogger.w("AttemptBudget", "round budget used up key=$key attempts=$attempts error=$error")
        }
        return attempts < maxAttempts
    }
}
