/*
 * Gathers samples into buckets keyed by metric key over a fixed time window and hands the finished
 * window back to the caller. Each record call first checks whether the open window has lasted
 * windowMillis. If it has, it snapshots and clears every bucket, restarts the window at the
 * current time, and only then adds the new sample. Once maxBuckets distinct keys exist, new keys
 * are folded into overflow keys. Counters add with saturation and ignore negative increments.
 * record is synchronized on the instance, which guards both the window start and the bucket map.
 */
package com.selvero.xyxpos.sync.metrics

class SyncDistributionMetricsAggregator(
    private val clock: () -> Long = System::currentTimeMillis,
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
    private val maxBuckets: Int = DEFAULT_MAX_BUCKETS
) {

    /**
     * Null until the first record call; from then on it always holds the start of the open window.
     */
    private var windowStartedAtMillis: Long? = null
    /**
     * Insertion order is kept, so snapshots list buckets in the order their keys first appeared in
     * the window.
     */
    private val buckets = linkedMapOf<SyncDistributionMetricKey, MutableBucket>()

    @Synchronized
    fun record(
        descriptor: SyncDistributionMetricDescriptor,
        sample: SyncDistributionMetricSample
    ): SyncDistributionMetricWindow? {
        // The clock is injectable so tests can drive window expiry without waiting.
        val nowMillis = clock()
        val flushedWindow = flushExpiredWindow(nowMillis)
        if (windowStartedAtMillis == null) {
            windowStartedAtMillis = nowMillis
        }
        // The key is resolved after the flush, so the cap is checked against the cleared map of
        // the new window.
        val effectiveKey = resolveEffectiveKey(descriptor.key)
        val bucket = buckets.getOrPut(effectiveKey) {
            MutableBucket(effectiveKey)
        }
        bucket.attemptCount = bucket.attemptCount.saturatedPlus(1L)
        bucket.targetCount = bucket.targetCount.saturatedPlus(sample.targetCount.toLong())
        bucket.successTargetCount = bucket.successTargetCount.saturatedPlus(sample.successTargetCount.toLong())
        bucket.payloadBytes = bucket.payloadBytes.saturatedPlus(sample.payloadBytes)
        // Fan-out is payload times targets: 1,200 bytes sent to 5 targets adds 6,000.
        bucket.fanOutPayloadBytes = bucket.fanOutPayloadBytes
            .saturatedPlus(sample.payloadBytes.saturatedMultiply(sample.targetCount.toLong()))
        bucket.frameCount = bucket.frameCount.saturatedPlus(sample.frameCount.toLong())
        bucket.fanOutFrameCount = bucket.fanOutFrameCount
            .saturatedPlus(sample.frameCount.toLong().saturatedMultiply(sample.targetCount.toLong()))
        bucket.rowCount = bucket.rowCount.saturatedPlus(descriptor.rowCount.toLong())
        bucket.tableCount = bucket.tableCount.saturatedPlus(descriptor.tableCount.toLong())
        bucket.durationMillis = bucket.durationMillis.saturatedPlus(sample.durationMillis)
        // The maximum starts at zero, so negative durations never lower it.
        bucket.maxDurationMillis = maxOf(bucket.maxDurationMillis, sample.durationMillis)
        if (descriptor.hasBusinessEntityId) {
            bucket.businessEntityAttemptCount = bucket.businessEntityAttemptCount.saturatedPlus(1L)
        }
        return flushedWindow
    }

    private fun flushExpiredWindow(nowMillis: Long): SyncDistributionMetricWindow? {
        val startedAtMillis = windowStartedAtMillis ?: return null
        // Expiry is inclusive: starting at 1,000 with the 60,000 default, a call at 61,000
        // flushes. A clock running backwards gives a negative gap and never flushes.
        if (nowMillis - startedAtMillis < windowMillis) {
            return null
        }
        val window = SyncDistributionMetricWindow(
            startedAtMillis,
            nowMillis,
            ArrayList(buckets.values.map(MutableBucket::toSnapshot))
        )
        // The next window starts at the flushing call, not at the old start plus windowMillis, so
        // idle gaps yield no empty windows.
        windowStartedAtMillis = nowMillis
        buckets.clear()
        return window
    }

    private fun resolveEffectiveKey(key: SyncDistributionMetricKey): SyncDistributionMetricKey {
        // Keys already present keep their own bucket even at the cap.
        if (buckets.containsKey(key) || buckets.size < maxBuckets) {
            return key
        }
        // The overflow key keeps shopId, category, type and sourceRoute, so several distinct
        // overflow buckets can be added once the map is full.
        return key.copy(
            domain = if (key.domain.isBlank()) "" else OVERFLOW_VALUE,
            granularity = SyncDistributionGranularity.ENTITY_SNAPSHOT,
            reason = ""
        )
    }

    private fun Long.saturatedPlus(other: Long): Long {
        // Negative increments are treated as zero, so counters never decrease.
        val safeOther = other.coerceAtLeast(0L)
        return if (this > Long.MAX_VALUE - safeOther) Long.MAX_VALUE else this + safeOther
    }

    // Product that sticks at Long.MAX_VALUE instead of overflowing.
    private fun Long.saturatedMultiply(other: Long): Long {
        // The zero check also keeps the overflow test below from dividing by zero.
        if (this == 0L || other == 0L) {
            return 0L
        }
        // Example: (Long.MAX_VALUE / 2 + 1) times 2 exceeds the limit and returns Long.MAX_VALUE.
        return if (this > Long.MAX_VALUE / other) Long.MAX_VALUE else this * other
    }

    /**
     * Holds the running totals for one key. It is only touched inside the synchronized record call
     * and is exposed outside only through toSnapshot copies.
     */
    private data class MutableBucket(
        val key: SyncDistributionMetricKey,
        var attemptCount: Long = 0L,
        var targetCount: Long = 0L,
        var successTargetCount: Long = 0L,
        var payloadBytes: Long = 0L,
        var fanOutPayloadBytes: Long = 0L,
        var frameCount: Long = 0L,
        var fanOutFrameCount: Long = 0L,
        var rowCount: Long = 0L,
        var tableCount: Long = 0L,
        var durationMillis: Long = 0L,
        var maxDurationMillis: Long = 0L,
        var businessEntityAttemptCount: Long = 0L
    ) {

        fun toSnapshot(): SyncDistributionMetricSnapshot {
            return SyncDistributionMetricSnapshot(
                key = key,
                attemptCount = attemptCount,
                targetCount = targetCount,
                successTargetCount = successTargetCount,
                payloadBytes = payloadBytes,
                fanOutPayloadBytes = fanOutPayloadBytes,
                frameCount = frameCount,
                fanOutFrameCount = fanOutFrameCount,
                rowCount = rowCount,
                tableCount = tableCount,
                durationMillis = durationMillis,
                maxDurationMillis = maxDurationMillis,
                businessEntityAttemptCount = businessEntityAttemptCount
            )
        }
    }

    private companion object {
        private const val DEFAULT_WINDOW_MILLIS = 60_000L
        private const val DEFAULT_MAX_BUCKETS = 256
        private const val OVERFLOW_VALUE = "__overflow__"
    }
}
