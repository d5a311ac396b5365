/*
 * A submission ends either Committed with its commit result, or Rejected with an error code and
 * possibly a command id.
 */
package com.selvero.xyxpos.core.data.order

sealed interface OrderMutationSubmitResult {
    data class Committed(val result: OrderMutationCommitResult) : OrderMutationSubmitResult
    data class Rejected(
        val commandId: String?,
        val errorCode: String,
    ) : OrderMutationSubmitResult
}
