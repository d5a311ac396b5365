/*
 * A closed set of prompts for the dining queue: Issued wraps an issue result, Seat, Details and
 * TicketAction carry a ticket, and Reset and Stop carry nothing.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

sealed interface DiningQueuePrompt {
    data class Issued(
        val result: DiningQueueIssued,
    ) : DiningQueuePrompt

    data class Seat(
        val ticket: DiningQueueTicket,
    ) : DiningQueuePrompt

    data object Reset : DiningQueuePrompt

    data object Stop : DiningQueuePrompt

    data class Details(
        val ticket: DiningQueueTicket,
    ) : DiningQueuePrompt

    data class TicketAction(
        val ticket: DiningQueueTicket,
        val action: DiningQueueAction,
    ) : DiningQueuePrompt
}
