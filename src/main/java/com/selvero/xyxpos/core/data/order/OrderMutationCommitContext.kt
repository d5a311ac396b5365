/*
 * Groups the inputs for committing one order mutation: command and source identity, request
 * fingerprint, target order and desk with expected revision, inventory write authority, inbox
 * lease, operator and optional publication envelope.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * validateExecution returns nothing, so a failed check can only surface as a thrown exception.
 */
data class OrderMutationCommitContext(
    val commandId: String,
    val sourceSn: String,
    val requestFingerprint: String,
    val type: OrderMutationType,
    val orderId: Long,
    val deskId: Long?,
    val baseOrderRevision: Int,
    val expectedDeskRecordId: Long?,
    val writeAuthority: GoodsInventoryWriteAuthority,
    val inboxEventId: String,
    val inboxLeaseReceivedAtMillis: Long,
    val validateExecution: () -> Unit,
    val processOperatorId: Long?,
    val processOperatorName: String?,
    val publicationEnvelope: String?,
)
