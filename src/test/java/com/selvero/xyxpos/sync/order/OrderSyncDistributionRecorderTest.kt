/*
 * Runs OrderSyncDistributionRecorder once for a small order plan under a shop-7 business-message
 * metric key. The test passes as long as invoke() does not throw, since nothing is asserted.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.metrics.SyncDistributionCategory
import com.selvero.xyxpos.sync.metrics.SyncDistributionGranularity
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricKey
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import org.junit.Test

class OrderSyncDistributionRecorderTest {

    @Test
    fun recordsTheSampleOfASentOrderTask() {
        // Shop 7, incremental, channel "lan". The null field is left empty as it stands.
        val key = SyncDistributionMetricKey(
            7L, SyncDistributionCategory.BUSINESS_MESSAGE, "ORDER_SYNC", "order",
            SyncDistributionGranularity.INCREMENTAL, null, "lan",
        )
        // A one-line JSON body keeps the plan small. Only its metadata matters to the recorder.
        val plan = SyncDataTaskCodec.buildStablePlan("order.json", """{"orderId":1}""", "application/json")

        // Reads the byte count from the plan's metadata and records one sample without throwing.
        OrderSyncDistributionRecorder(SyncDistributionMetricDescriptor(key), true, plan, 5L, 1).invoke()
    }
}
