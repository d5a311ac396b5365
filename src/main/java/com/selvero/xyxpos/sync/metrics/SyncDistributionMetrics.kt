/*
 * Forwards each sample to one shared aggregator and, when a call closes an expired window, turns
 * that window into log lines. The first line holds totals across all buckets. Then one line
 * follows for each of up to eight buckets with the most fan-out payload bytes. A window is only
 * emitted by the next record call after it expires, so a quiet period produces no log output until
 * traffic resumes. Logging runs after the aggregator's synchronized record has returned, so it
 * happens outside that lock.
 */
package com.selvero.xyxpos.sync.metrics

import com.selvero.xyxpos.core.log.CoreLogger

object SyncDistributionMetrics {
    /**
     * Every caller of record shares this one instance, so all categories and shops land in the
     * same windows and the same bucket cap.
     */
    private val aggregator = SyncDistributionMetricsAggregator()

    fun record(
        descriptor: SyncDistributionMetricDescriptor,
        sample: SyncDistributionMetricSample
    ) {
        // The result is non-null only when this call found the open window expired; the current
        // sample goes into the new window, not the returned one.
        val window = aggregator.record(
            descriptor = descriptor,
            sample = sample
        )
        window?.let(::emitWindow)
    }

    private fun emitWindow(window: SyncDistributionMetricWindow) {
        // Saturated sums keep the totals consistent with the aggregator's own saturated bucket
        // counters, so a capped bucket cannot wrap a total negative.
        val attemptCount = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::attemptCount)
        val targetCount = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::targetCount)
        val successTargetCount = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::successTargetCount)
        val payloadBytes = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::payloadBytes)
        val fanOutPayloadBytes = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::fanOutPayloadBytes)
        val frameCount = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::frameCount)
        val fanOutFrameCount = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::fanOutFrameCount)
        val sendCostMillis = window.buckets.sumOfSaturated(SyncDistributionMetricSnapshot::durationMillis)
        // Ties keep the window's bucket order because the sort is stable; with ten buckets only
        // eight are logged and reportedBuckets reads 8.
        val topBuckets = window.buckets
            .sortedByDescending(SyncDistributionMetricSnapshot::fanOutPayloadBytes)
            .take(TOP_BUCKET_LIMIT)
        CoreLogger.i(
            TAG,
            "distribution aggregate windowMillis=${(window.endedAtMillis - window.startedAtMillis).coerceAtLeast(0L)}" +
                ", buckets=${window.buckets.size}, attempts=$attemptCount, targets=$targetCount" +
                ", success=$successTargetCount, failed=${(targetCount - successTargetCount).coerceAtLeast(0L)}" +
                ", payloadBytes=$payloadBytes, fanOutPayloadBytes=$fanOutPayloadBytes" +
                ", frames=$frameCount, fanOutFrames=$fanOutFrameCount" +
                ", sendCostMillis=$sendCostMillis, reportedBuckets=${topBuckets.size}"
        )
        topBuckets.forEach { bucket ->
            val avgCostMillis = if (bucket.attemptCount == 0L) {
                0L
            } else {
                bucket.durationMillis / bucket.attemptCount
            }
            val key = bucket.key
            CoreLogger.i(
                TAG,
                "distribution bucket shopId=${key.shopId}, category=${key.category.wireValue}" +
                    ", type=${key.type}, domain=${key.domain}, granularity=${key.granularity.wireValue}" +
                    ", reason=${key.reason.orEmpty().ifBlank { "none" }}, route=${key.sourceRoute}" +
                    ", attempts=${bucket.attemptCount}, targets=${bucket.targetCount}" +
                    ", success=${bucket.successTargetCount}, payloadBytes=${bucket.payloadBytes}" +
                    ", fanOutPayloadBytes=${bucket.fanOutPayloadBytes}" +
                    ", rows=${bucket.rowCount}, frames=${bucket.frameCount}" +
                    ", fanOutFrames=${bucket.fanOutFrameCount}, tables=${bucket.tableCount}" +
                    ", avgCostMillis=$avgCostMillis, maxCostMillis=${bucket.maxDurationMillis}" +
                    ", entityAttempts=${bucket.businessEntityAttemptCount}"
            )
        }
    }

    // Negative values count as zero; the sum sticks at Long.MAX_VALUE instead of overflowing.
    private inline fun List<SyncDistributionMetricSnapshot>.sumOfSaturated(
        selector: (SyncDistributionMetricSnapshot) -> Long
    ): Long {
        var sum = 0L
        forEach { bucket ->
            val value = selector(bucket).coerceAtLeast(0L)
            // Example: with sum at Long.MAX_VALUE minus 5 and a value of 10, the check fires and
            // sum stays at Long.MAX_VALUE.
            sum = if (sum > Long.MAX_VALUE - value) Long.MAX_VALUE else sum + value
        }
        return sum
    }

    private const val TAG = "SyncDistributionMetrics"
    /**
     * Caps the number of per-bucket lines per window; the aggregate line still counts all buckets.
     */
    private const val TOP_BUCKET_LIMIT = 8
}
