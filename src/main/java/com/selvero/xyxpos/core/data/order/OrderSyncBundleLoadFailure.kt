package com.selvero.xyxpos.core.data.order

/**
 * Why one order's sync bundle could not be read in a batch load; thrown to the caller that asked
 * for that order.
 */
class OrderSyncBundleLoadFailure(val orderId: Long, cause: Throwable) :
    IllegalStateException("订单同步快照读取失败 orderId=$orderId", cause)

/**
 * The text that says why an order's sync snapshot is incomplete; it becomes the message of
 * OrderSyncSnapshotIncompleteException.
 */
typealias OrderSyncUnavailableReason = String
