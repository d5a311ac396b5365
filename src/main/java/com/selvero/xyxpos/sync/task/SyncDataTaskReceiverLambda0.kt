package com.selvero.xyxpos.sync.task

import com.selvero.xyxpos.sync.order.OrderSyncTaskService

/**
 * Sync-side providers PosApplication installs, chosen by id: 1 the source of the dining-queue
 * changes (the sync manager they arrive on; MASTER_UNAVAILABLE before there is one), 2 whether
 * this device is the serving master (its role is ready and it holds the host role).
 */
class SyncDataTaskReceiverLambda0(private val id: Int) : () -> Any? {
    override fun invoke(): Any? = when (id) {
        1 -> OrderSyncTaskService.syncManager ?: throw IllegalStateException("MASTER_UNAVAILABLE")
        else -> OrderSyncTaskService.currentLocalIsHost() == true
    }
}
