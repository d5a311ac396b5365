/*
 * Outcome of applying a task: an optional mutation commit, an optional committed snapshot, and a
 * flag to notify of a new approval. All fields default to empty.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBundle

data class AppliedTaskResult(
    val mutationCommit: OrderMutationCommitResult? = null,
    val notifyNewApproval: Boolean = false,
    val committedSnapshot: OrderSyncBundle? = null
)
