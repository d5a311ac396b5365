package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * The manager provider the application hands to the pickup and dining-queue sync: the service's
 * current manager (the id, 29, is the one DiningQueueSyncLambda also answers with it).
 */
class DiningQueueSyncLambda4(@Suppress("unused") private val id: Int) : () -> MasterSlaveSyncManager? {
    override fun invoke(): MasterSlaveSyncManager? = OrderSyncTaskService.syncManager
}
