package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/** The business-message handlers the application registers itself on the service's manager. */
object OrderSyncTaskService9 {
    /** Applies the master's HELD_ORDER_DELETED facts on a replica. */
    @JvmField
    val HELD_ORDER_DELETED_HANDLER: BusinessMessageHandler = HeldOrderDeletionHandler
}
