/*
 * Holds immutable aggregated counters for one LanLinkMetricKey, covering the window from
 * startedAtMillis to endedAtMillis.
 */
package com.selvero.xyxpos.sync.metrics

/**
 * The queue peaks are Int, while the other counters are Long.
 */
data class LanLinkMetricSnapshot(
    val key: LanLinkMetricKey,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val samples: Long,
    val failures: Long,
    val durationTotalMillis: Long,
    val durationMaxMillis: Long,
    val retryAttempts: Long,
    val queueMaxDepth: Int,
    val queueMaxActive: Int,
    val queueRejected: Long,
    val lastResult: String
)
