/*
 * Carries the order detail, item JSON, presentation snapshot and approval timestamp for a deferred
 * self-approval.
 */
package com.selvero.xyxpos.core.data.order

data class PreparedDeferredSelfApprovalRequest(val detail: OrderInfoDetailEntity, val goodsItemsJson: String, val packageItemsJson: String, val presentation: OrderAuditPresentationSnapshot, val approvalCreatedAtMillis: Long)
