/*
 * Identifies a queued approval by its detail id, with optional order and shop ids.
 */
package com.selvero.xyxpos.core.data.order

data class QueuedOrderApprovalIdentity(
    val detailId: Long,
    val orderId: Long?,
    val shopId: Long?,
)
