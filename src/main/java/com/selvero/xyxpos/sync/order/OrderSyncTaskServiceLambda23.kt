/*
 * Records one metric sample per sent message, including its payload byte size and elapsed time
 * since startNanos.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.toDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics

class OrderSyncTaskServiceLambda23(
    private val message: BusinessMessage,
    private val success: Boolean,
    private val payload: String,
    private val startNanos: Long
) : () -> Unit {
    override fun invoke() {
        val descriptor = message.toDistributionMetricDescriptor()
        // Counts UTF-8 bytes, not characters.
        val wireBytes = payload.toByteArray(Charsets.UTF_8).size.toLong()
        // Integer division truncates, e.g. 2_900_000 ns gives 2 ms; the clamp keeps the value from
        // going negative.
        SyncDistributionMetrics.record(
            descriptor,
            // A Java constructor: target count, successful targets, bytes, duration, frames.
            SyncDistributionMetricSample(
                1,
                if (success) 1 else 0,
                wireBytes,
                ((System.nanoTime() - startNanos) / 1_000_000).coerceAtLeast(0),
                1
            )
        )
    }
}
