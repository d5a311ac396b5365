/*
 * Pairs a projection result with whether pending approvals were recovered.
 */
package com.selvero.xyxpos.core.data.order

data class BackendOrderRecoveryResult(
    val projection: BackendOrderProjectionResult,
    val pendingApprovalsRecovered: Boolean,
)
