package com.selvero.xyxpos.ordersystem.activation

/**
 * Remembers the backend's deactivation of this device on the activation page: the binding
 * generation whose local activation was already cleaned up ([handler], dropped again on every
 * Active result), and whether a cleanup cleared a local activation ([isRecycling]), after which
 * the next Active result counts as a fresh setup.
 */
internal class ResourceRecycler {
    var handler: Long? = null
    var isRecycling = false

    class CleanResult(val generation: Long, val cleared: Boolean)

    /** Runs [clear] once per binding generation; a generation already cleaned is not cleared again. */
    suspend fun cleanIfNeeded(generation: Long, clear: suspend () -> Boolean): CleanResult {
        if (handler == generation) {
            return CleanResult(generation, false)
        }
        val cleared = clear()
        handler = generation
        if (cleared) {
            isRecycling = true
        }
        return CleanResult(generation, cleared)
    }
}
