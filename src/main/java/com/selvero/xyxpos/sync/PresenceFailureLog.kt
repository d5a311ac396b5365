package com.selvero.xyxpos.sync

/**
 * Keeps one entry per peer whose presence probe fails, so a long outage is logged once when it
 * starts and once when it ends, with how long it lasted and how often it failed.
 */
internal class PresenceFailureLog(
    @JvmField val clock: () -> Long,
    @JvmField val logger: (String) -> Unit,
    private val infoLogger: (String) -> Unit,
) {
    class State(
        val sn: String,
        val firstFailureAtMillis: Long,
        var failures: Int,
        var lastError: String,
    ) {
        fun describe(now: Long, outcome: String): String =
            "设备连通探测$outcome sn=$sn failures=$failures durationMillis=${(now - firstFailureAtMillis).coerceAtLeast(0L)} lastError=$lastError"
    }

    @JvmField
    val states = LinkedHashMap<String, State>()

    /** Counts a failed probe; the first failure of an outage is logged at once. */
    @Synchronized
    fun record(sn: String, error: Throwable) {
        val existing = states[sn]
        if (existing != null) {
            existing.failures++
            existing.lastError = error.toString()
            return
        }
        val state = State(sn, clock(), 1, error.toString())
        states[sn] = state
        logger(state.describe(state.firstFailureAtMillis, "失败"))
    }

    /** Ends the outage of sn, when there is one, and logs its summary under outcome. */
    @Synchronized
    fun finish(sn: String, outcome: String) {
        val state = states.remove(sn) ?: return
        infoLogger(state.describe(clock(), outcome))
    }
}
