package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Logs discovery datagrams that failed to decode, at most once a minute per sender address, with
 * the count of those left out in between.
 */
internal class Logger(private val clockMillis: () -> Long) {
    private val limiter = SyncLogRateLimiter(60_000L, clockMillis)

    fun rejected(address: String, port: Int, body: String, throwable: Throwable) {
        val permit = limiter.record(address) ?: return
        CoreLogger.w(
            "LanSyncTransport",
            "局域网发现报文无效 source=$address:$port suppressed=${permit.suppressedCount} " +
                "body=${body.take(512)}\n${throwable.stackTraceToString()}",
        )
    }
}
