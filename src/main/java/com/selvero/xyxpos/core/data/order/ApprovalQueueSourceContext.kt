/*
 * Holds id-keyed lookups: orders, reliable snapshot ids, and nullable order types per detail.
 */
package com.selvero.xyxpos.core.data.order

data class ApprovalQueueSourceContext(
    val ordersById: Map<Long, OrderInfoEntity>,
    val reliableSnapshotIds: Set<Long>,
    val orderTypeByDetailId: Map<Long, String?>
)
