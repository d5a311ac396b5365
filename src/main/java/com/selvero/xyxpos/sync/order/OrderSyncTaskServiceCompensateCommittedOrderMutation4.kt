/*
 * Forwards a committed order mutation to the deferred self-approval dispatch coordinator, passing
 * the receipt's order id with the publication source and paid flag.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.CommittedOrderPublicationSource
import com.selvero.xyxpos.core.data.order.DeferredSelfApprovalDispatchCoordinator
import com.selvero.xyxpos.core.data.order.enqueueIfPaid
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult

/**
 * Enqueues the committed order with the deferred self-approval dispatch coordinator.
 */
internal suspend fun compensateCommittedOrderMutation(
    receipt: OrderMutationCommitResult,
    publicationSource: CommittedOrderPublicationSource,
    paid: Boolean
) {
    // Of the commit result, only orderId is read here; the publication source and paid flag pass
    // through unchanged.
    DeferredSelfApprovalDispatchCoordinator.enqueueIfPaid(
        receipt.orderId,
        publicationSource,
        paid
    )
}
