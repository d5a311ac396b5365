/*
 * Pairs an inbox reservation with an optional lease receive time, which defaults to null.
 */
package com.selvero.xyxpos.core.data.sync

data class SyncInboxLeaseReservation(
    val reservation: SyncInboxReservation,
    val leaseReceivedAtMillis: Long? = null
)
