/*
 * Records one distribution metric sample for a pending business replay, made of a count of 1, the
 * flag as 1 or 0, the replay's payload size in bytes, the given timestamp and a constant 1.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics

internal class BusinessMessageManagerLambda13(
    private val replay: BusinessMessageManager.PendingBusinessReplay,
    private val flag: Boolean,
    private val timestamp: Long
) : Function0<Unit> {
    override fun invoke() {
        SyncDistributionMetrics.record(
            replay.message.toDistributionMetricDescriptor(),
            SyncDistributionMetricSample(
                1,
                if (flag) 1 else 0,
                replay.payloadBytes,
                timestamp,
                1
            )
        )
    }
}
