package com.selvero.xyxpos.core.network

import kotlinx.coroutines.CompletableDeferred

/**
 * One submission of a connectivity refresh queue: its version ([intervalMillis]), its log
 * context ([lock]), the work, and the deferred result its waiter holds ([states]).
 */
internal class SyncLogRateLimiter(
    val intervalMillis: Long,
    val lock: String,
    val block: () -> Any?,
) {
    val states = CompletableDeferred<Any?>()
}
