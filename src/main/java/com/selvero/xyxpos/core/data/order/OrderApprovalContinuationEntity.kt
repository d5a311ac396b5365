/*
 * Holds one approval continuation row for a detail, with its action, context, state, timestamps
 * and deletion flag.
 */
package com.selvero.xyxpos.core.data.order

data class OrderApprovalContinuationEntity(
    val detailId: Long,
    val shopId: Long,
    val orderId: Long,
    val actionType: String,
    val contextJson: String,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean,
    val deletedAt: Long,
)
