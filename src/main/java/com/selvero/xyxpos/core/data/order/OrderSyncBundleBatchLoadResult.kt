/*
 * Holds a batch load's outcome keyed by order id, split into bundles (whose values may be null),
 * incomplete reasons, missing ids and failures.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncBundleBatchLoadResult(
    val bundlesByOrderId: Map<Long, OrderSyncBundle?>,
    val incompleteReasonsByOrderId: Map<Long, OrderSyncUnavailableReason>,
    val missingOrderIds: Set<Long>,
    val failuresByOrderId: Map<Long, OrderSyncBundleLoadFailure>,
)
