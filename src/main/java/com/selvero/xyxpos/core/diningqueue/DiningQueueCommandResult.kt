/*
 * Holds the outcome of a queue command. Every field has a default, so an empty result has no
 * ticket, estimate or announcement.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueCommandResult(
    val ticket: DiningQueueTicket? = null,
    val estimatedMinutes: Int? = null,
    val callWaitingForDesk: Boolean = false,
    val announcementText: String? = null,
    val recallWaitCount: Int = 0
)
