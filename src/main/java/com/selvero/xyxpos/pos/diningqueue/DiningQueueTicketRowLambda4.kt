/*
 * Turns a button click into one call of handler with the DiningQueuePrompt that handlerType
 * selects: 0, 1 and 2 send a TicketAction with CALL, MISS or REQUEUE, and 3 sends Seat.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

class DiningQueueTicketRowLambda4(
    private val handler: Function1<DiningQueuePrompt, Unit>,
    private val ticket: DiningQueueTicket,
    private val handlerType: Int,
) : Function0<Unit> {

    override fun invoke() {
        val type = handlerType
        // Any value outside 0 to 3, such as the 4 used for the details button, falls to the else
        // branch and sends a Details prompt.
        when(type)
        {
            0 -> handler.invoke(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.CALL))
            1 -> handler.invoke(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.MISS))
            2 -> handler.invoke(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.REQUEUE))
            3 -> handler.invoke(DiningQueuePrompt.Seat(ticket))
            else -> handler.invoke(DiningQueuePrompt.Details(ticket))
        }
    }

}
