/*
 * Forwards a dining queue prompt, or the ticket it carries, to a one-argument callback.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket

class DiningQueueDialogsLambda0(
    val callback: (Any) -> Unit,
    val prompt: DiningQueuePrompt,
    val classId: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (classId) {
            0 -> callback(prompt)
            1 -> callback(prompt)
            2 -> callback(prompt)
            // classId 3 expects an Issued prompt and passes its result's ticket. Every other value
            // above 3 expects Details and passes its ticket. A prompt of another subtype fails the
            // cast.
            3 -> {
                val ticket: DiningQueueTicket = (prompt as DiningQueuePrompt.Issued).result.ticket
                callback(ticket)
            }
            else -> {
                val ticket: DiningQueueTicket = (prompt as DiningQueuePrompt.Details).ticket
                callback(ticket)
            }
        }
    }
}
