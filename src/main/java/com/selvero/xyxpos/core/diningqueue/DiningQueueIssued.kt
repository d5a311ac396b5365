/*
 * Immutable value pairing a queue ticket with an optional estimated number of minutes.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueIssued(
    val ticket: DiningQueueTicket,
    val estimatedMinutes: Int?,
)
