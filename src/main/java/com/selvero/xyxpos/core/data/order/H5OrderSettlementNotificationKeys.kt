package com.selvero.xyxpos.core.data.order

/**
 * Keys of the queued H5 settlement notifications in core_key_value:
 * `h5_settlement_notification:<shopId>:<orderId>`, as the settlement writes them.
 */
object H5OrderSettlementNotificationKeys {
    const val RECORD_PREFIX = "h5_settlement_notification:"
}
