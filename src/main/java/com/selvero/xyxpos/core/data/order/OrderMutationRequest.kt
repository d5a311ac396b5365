/*
 * Carries one order change as a single immutable value: a mutation type plus every input that any
 * mutation kind might use. Each input has a default, so a caller sets only what applies. Only
 * type, orderId, baseOrderRevision, tableName and orderSource have no default and must always be
 * given.
 */
package com.selvero.xyxpos.core.data.order

/**
 * As a data class, equality compares every field, including item lists element by element, and
 * copy() changes one input while keeping the rest. Defaults are dinerCount 1,
 * bindDeskRecordOrderId true and the other flags false.
 */
data class OrderMutationRequest(
    val type: OrderMutationType,
    val orderId: Long,
    val baseOrderRevision: Int,
    val deskId: Long? = null,
    val expectedDeskRecordId: Long? = null,
    val tableName: String,
    val items: List<Any> = emptyList(),
    val packageItems: List<Any> = emptyList(),
    val orderSource: String,
    val orderType: String? = null,
    val remark: String? = null,
    val serviceStaffId: Long? = null,
    val serviceStaffName: String? = null,
    val bindDeskRecordOrderId: Boolean = true,
    val vipMemId: Long? = null,
    val memberText: String? = null,
    val dinerCount: Int = 1,
    val applySettlementSummary: Boolean = false,
    val asHeldDraft: Boolean = false,
    val remarkInput: OrderRemarkInput? = null,
    val cancelInput: OrderCancellationInput? = null,
    val dishCancellationInput: DishCancellationInput? = null,
    val moveTargetDeskId: Long? = null,
    val splitInput: List<Any>? = null,
    val splitDiscardReason: String? = null,
    val targetDeskRecordId: Long? = null,
    val approvalOriginDetailId: Long? = null,
    val approvalContextJson: String? = null,
    val settlementInput: OrderSettlementMutationInput? = null,
    val completionInput: OrderSettlementCompletionInput? = null,
    val revokePaymentId: Long? = null,
    val urgeItemId: Long? = null,
    val manualRefundConfirmed: Boolean = false,
    val refundInput: OrderRefundInput? = null,
    val paymentCommitInput: OrderPaymentCommitInput? = null,
    val processOperatorId: Long? = null,
    val processOperatorName: String? = null,
)
