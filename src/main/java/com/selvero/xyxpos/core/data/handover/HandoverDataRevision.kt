/*
 * Revision counters for handover data, all defaulting to 0.
 */
package com.selvero.xyxpos.core.data.handover

data class HandoverDataRevision(
    val sequence: Long = 0L,
    val orderPaymentRevision: Long = 0L,
    val memberRechargeRevision: Long = 0L,
    val shiftSnapshotRevision: Long = 0L
)
