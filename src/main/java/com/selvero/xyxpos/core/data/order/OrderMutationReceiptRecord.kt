/*
 * Stores a commit result with its sourceSn, request fingerprint and mutation type.
 */
package com.selvero.xyxpos.core.data.order

data class OrderMutationReceiptRecord(
    val sourceSn: String,
    val requestFingerprint: String,
    val type: OrderMutationType,
    val result: OrderMutationCommitResult,
)
