/*
 * A delivery's targets, acknowledgements, terminal rejections and peer-delivery satisfaction flag.
 */
package com.selvero.xyxpos.core.data.sync

data class ValidatedSyncOutboxDeliveryState(
    val targetSns: Set<String>,
    val acknowledgedSns: Set<String>,
    val terminalRejections: List<SyncOutboxTargetRejection>,
    val peerDeliverySatisfied: Boolean,
)
