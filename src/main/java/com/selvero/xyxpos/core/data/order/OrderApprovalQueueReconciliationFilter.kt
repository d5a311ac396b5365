/*
 * Predicate accepting queued approvals of one shop and order whose detailId is not in
 * excludedAppearances; a null in that set excludes entries without a detailId.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderApprovalQueueReconciliationFilter(
    private val shopId: Long,
    private val orderId: Long,
    private val excludedAppearances: Set<Long?>
) : (QueuedOrderApprovalIdentity) -> Boolean {
    override fun invoke(detail: QueuedOrderApprovalIdentity): Boolean {
        return detail.shopId == shopId &&
            detail.orderId == orderId &&
            detail.detailId !in excludedAppearances
    }
}
