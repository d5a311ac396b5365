/*
 * Pairs the transfer intent in effect with an optional latest queued one.
 */
package com.selvero.xyxpos.sync.order

internal data class MasterDataTransferCoalesceDecision(
    val effectiveActive: MasterDataTransferIntent,
    val queuedLatest: MasterDataTransferIntent?,
)
