package com.selvero.xyxpos.sync.core

/**
 * Counts replay attempts per window token (an outbox event id): at most five begins per window,
 * each adding its targets to those of earlier attempts. Callers lock on this object when they
 * touch map directly.
 */
internal class TransientSyncRetryWindow {
    @JvmField
    val map = LinkedHashMap<String, Attempt>()

    /**
     * Value pairing an attempt count with its target set. Equality and hash depend on both; set
     * equality ignores insertion order.
     */
    data class Attempt(
        val count: Int,
        val targets: Set<Any?>,
    )

    @Synchronized
    fun isExhausted(windowToken: String): Boolean = (map[windowToken]?.count ?: 0) >= MAX_ATTEMPTS

    @Synchronized
    fun isLastAttempt(windowToken: String): Boolean = map[windowToken]?.count == MAX_ATTEMPTS

    /** A null token clears every window. */
    @Synchronized
    fun restart(windowToken: String?) {
        if (windowToken == null) {
            map.clear()
            return
        }
        map.remove(windowToken)
    }

    @Synchronized
    fun tryBegin(windowToken: String, targets: Set<*>): Boolean {
        val attempt = map[windowToken]
        val count = attempt?.count ?: 0
        if (count >= MAX_ATTEMPTS) return false
        map[windowToken] = Attempt(count + 1, (attempt?.targets ?: emptySet()) + targets)
        return true
    }

    private companion object {
        const val MAX_ATTEMPTS = 5
    }
}
