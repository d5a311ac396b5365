/*
 * Turns a finished order sync task into one distribution metric sample and records it under the
 * given descriptor whenever the callback is invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics
import com.selvero.xyxpos.sync.task.SyncDataTaskPlan

class OrderSyncDistributionRecorder(
    private val descriptor: SyncDistributionMetricDescriptor,
    private val success: Boolean,
    private val plan: SyncDataTaskPlan,
    private val elapsed: Long,
    private val count: Int,
) : () -> Unit {
    override fun invoke() {
        val totalBytes = plan.meta.totalBytes
        // Counts one attempt, one or zero successes, the plan's total bytes widened to Long, the
        // elapsed time and the item count.
        val sample =
            SyncDistributionMetricSample(
                1,
                if (success) 1 else 0,
                totalBytes.toLong(),
                elapsed,
                count,
            )
        SyncDistributionMetrics.record(descriptor, sample)
    }
}
