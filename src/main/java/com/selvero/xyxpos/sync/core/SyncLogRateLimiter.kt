/*
 * Limits failure logging per key: the first failure may log, repeats within intervalMillis are
 * counted instead, and the next allowed log reports that count.
 */
package com.selvero.xyxpos.sync.core

/** 同步失败日志限频器。 */
class SyncLogRateLimiter(
    internal val intervalMillis: Long,
    private val clockMillis: () -> Long = System::currentTimeMillis,
) {

    init {
        require(intervalMillis > 0) { "日志限频窗口必须大于 0ms" }
    }
    internal data class LogState(var lastLoggedAtMillis: Long, var lastFailureAtMillis: Long, var suppressedCount: Int,)

    data class LogPermit(val suppressedCount: Int,)

    internal val lock = Any()
    internal val states = mutableMapOf<String, LogState>()

    fun record(key: String,): LogPermit? {
        val now = clockMillis()
        synchronized(lock) {
            // Keys with no failure for over four intervals are dropped, so the map keeps only
            // recently failing keys.
            states.entries.removeAll { (_, state) -> now - state.lastFailureAtMillis > intervalMillis * 4 }
            val state = states.getOrPut(key) { LogState(Long.MIN_VALUE, now, 0) }
            state.lastFailureAtMillis = now
            val lastLoggedAt = state.lastLoggedAtMillis
            val elapsed =
                if (lastLoggedAt == Long.MIN_VALUE || now < lastLoggedAt) Long.MAX_VALUE else now - lastLoggedAt
            // With a 1000 ms interval: a log at 0, then failures at 300 and 600 return null, and
            // one at 1000 returns a permit with 2.
            if (elapsed >= intervalMillis) {
                val suppressed = state.suppressedCount
                state.lastLoggedAtMillis = now
                state.suppressedCount = 0
                return LogPermit(suppressed,)
            }
            state.suppressedCount++
            return null
        }
    }
}
