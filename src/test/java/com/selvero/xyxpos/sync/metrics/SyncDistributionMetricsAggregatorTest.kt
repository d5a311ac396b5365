/*
 * Drives SyncDistributionMetricsAggregator with a fake clock to check three things: a window runs
 * windowMillis from its first sample, record returns the closed window when a sample arrives at
 * 60,000 ms past the start (61,000 − 1,000), and keys beyond maxBuckets fold into one overflow
 * bucket.
 */
package com.selvero.xyxpos.sync.metrics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SyncDistributionMetricsAggregatorTest {
    private fun key(domain: String) = SyncDistributionMetricKey(
        7L, SyncDistributionCategory.BUSINESS_MESSAGE, "ORDER_SYNC", domain,
        SyncDistributionGranularity.INCREMENTAL, null, "lan",
    )

    @Test
    fun windowClosesOnTheFirstSampleAfterItsLengthAndFoldsNewKeysPastTheBucketLimit() {
        var now = 1_000L
        val aggregator = SyncDistributionMetricsAggregator({ now }, windowMillis = 60_000L, maxBuckets = 1)
        // 1,200 bytes in 2 frames to 5 targets, 4 of which succeed.
        assertNull(aggregator.record(SyncDistributionMetricDescriptor(key("order")), SyncDistributionMetricSample(5, 4, 1_200L, 30L, 2)))
        now += 10_000L
        assertNull(aggregator.record(SyncDistributionMetricDescriptor(key("goods")), SyncDistributionMetricSample(1, 1, 100L, 5L, 1)))

        now = 61_000L
        val window = requireNotNull(aggregator.record(SyncDistributionMetricDescriptor(key("order")), SyncDistributionMetricSample(1, 1, 1L, 1L, 1)))
        assertEquals(1_000L, window.startedAtMillis)
        assertEquals(61_000L, window.endedAtMillis)
        val order = window.buckets.single { it.key.domain == "order" }
        // Fan-out scales by targets: 1,200 bytes × 5 = 6,000 and 2 frames × 5 = 10. The closing
        // sample at 61,000 is not in these totals.
        assertEquals(6_000L, order.fanOutPayloadBytes)
        assertEquals(10L, order.fanOutFrameCount)
        assertEquals(4L, order.successTargetCount)
        // The second key arrived with the single bucket taken, so it lands in an overflow bucket.
        val overflow = window.buckets.single { it.key.domain != "order" }
        // The overflow key carries ENTITY_SNAPSHOT instead of the recorded INCREMENTAL, which sets
        // it apart from real buckets.
        assertEquals(SyncDistributionGranularity.ENTITY_SNAPSHOT, overflow.key.granularity)
        assertEquals(1L, overflow.attemptCount)
    }
}
