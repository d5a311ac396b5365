package com.selvero.xyxpos.sync.metrics

import kotlin.math.max

/**
 * In-memory LAN link metrics of the current window, one Bucket per key. sizeOf is the clock that
 * ends a window; generation holds the start of the current one. Callers lock on this object.
 */
class LanLinkMetricAccumulator(
    @JvmField val sizeOf: () -> Long = { System.currentTimeMillis() },
    /** At most this many keys per window; further keys go to an OVERFLOW bucket. */
    private val maxKeys: Int = 256,
) {
    @JvmField
    val entries = LinkedHashMap<LanLinkMetricKey, Bucket>()

    @JvmField
    var generation: Long = sizeOf()

    /**
     * Fields are var, so equals and hashCode change on update; this makes a Bucket unsuitable as a
     * map or set key.
     */
    data class Bucket(
        var samples: Long = 0L,
        var failures: Long = 0L,
        var durationTotalMillis: Long = 0L,
        var durationMaxMillis: Long = 0L,
        var retryAttempts: Long = 0L,
        var queueMaxDepth: Int = 0,
        var queueMaxActive: Int = 0,
        var queueRejected: Long = 0L,
        var lastResult: String = ""
    )

    fun record(
        key: LanLinkMetricKey,
        value: Long = 0L,
        failed: Boolean,
        retry: Boolean = false,
        queueDepth: Int = 0,
        queueActiveCount: Int = 0,
        queueRejected: Boolean = false,
        result: String,
    ): Unit = synchronized(this) {
        // 键数达到上限后，新的键并入 OVERFLOW 桶
        val storageKey = if (!entries.containsKey(key) && entries.size >= maxKeys) {
            LanLinkMetricKey(key.kind, key.shopId, key.localSn, "OVERFLOW", "OVERFLOW")
        } else {
            key
        }
        val bucket = entries.getOrPut(storageKey) { Bucket() }
        bucket.samples += 1L
        if (failed) {
            bucket.failures += 1L
        }
        // Negative durations count as 0 for both total and max.
        bucket.durationTotalMillis += value.coerceAtLeast(0L)
        bucket.durationMaxMillis = max(bucket.durationMaxMillis, value.coerceAtLeast(0L))
        if (retry) {
            bucket.retryAttempts += 1L
        }
        bucket.queueMaxDepth = max(bucket.queueMaxDepth, queueDepth.coerceAtLeast(0))
        bucket.queueMaxActive = max(bucket.queueMaxActive, queueActiveCount.coerceAtLeast(0))
        if (queueRejected) {
            bucket.queueRejected += 1L
        }
        // An empty result keeps the previous lastResult.
        if (result.isNotEmpty()) {
            bucket.lastResult = result
        }
    }
}
