/*
 * Carries one order mutation request together with the command identity, fingerprint, shop, source
 * device and expected leader it was sent under.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationRequest

internal data class OrderMutationEnvelope(
    val protocolVersion: Int,
    val masterDataVersion: Long,
    val commandId: String,
    val requestFingerprint: String,
    val shopId: Long,
    val sourceSn: String,
    val expectedLeaderSn: String,
    val expectedLeaderEpoch: Long,
    val expectedLeaderLeaseId: String,
    val request: OrderMutationRequest,
    val legacyRequestJson: String?
)
