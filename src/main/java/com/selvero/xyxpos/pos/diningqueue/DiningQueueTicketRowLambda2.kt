/*
 * Draws the buttons and labels of one queue ticket's action row inside a FlowRow, choosing them by
 * the ticket's status string. Each button is wired to a DiningQueueTicketRowLambda4 that sends a
 * DiningQueuePrompt to handler. The first branch picks the status-specific items: WAITING gives
 * call and miss buttons, MISSED gives a missed label plus an optional requeue button, and any
 * other status gives a seated label and the desk name. A second check then adds a seat button
 * after the WAITING or MISSED items and a details button after the rest.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Content of the action row of a queue ticket: call/miss buttons while waiting,
 * a requeue button when missed, the seated desk otherwise, followed by a seat or details button.
 * The buttons take DiningQueueButton's defaults where the first commit's calls marked their
 * arguments as defaulted (compact on every button; enabled and style where noted below).
 */
@OptIn(ExperimentalLayoutApi::class)
class DiningQueueTicketRowLambda2(
    private val ticket: DiningQueueTicket,
    private val handler: Function1<DiningQueuePrompt, Unit>,
    private val enabled: Boolean,
    private val showAction: Boolean,
    private val compact: Boolean,
    private val canRequeue: Boolean,
) {

    /**
     * Every item uses weight(1f, true), so the items share the row's width equally. Buttons that
     * add fillMaxRowHeight stretch to the row's tallest item, while the text labels and the
     * details button keep their own height.
     */
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {

        val status = ticket.status

        val calls = ticket.calls
        val neutralStyle = PickupButtonStyle.NEUTRAL

        // Status is compared against exact strings, so any other value, including a different
        // letter case, takes the seated branch.
        if (status == "WAITING") {
            // With calls at 0 the plain call label is shown; with calls at 2, the count 2 is
            // formatted into the queue_call_count string instead.
            val text = if (calls == 0) {
                stringResource(R.string.queue_call)
            } else {
                stringResource(R.string.queue_call_count, calls)
            }

            // Click lambdas are rebuilt whenever the handler or ticket instance changes, so a
            // click never reports a stale ticket.
            val onClick = remember(handler, ticket) {
                DiningQueueTicketRowLambda4(
                    handler = handler,
                    ticket = ticket,
                    handlerType = 0,
                )
            }
            val modifier = flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() }
            // A ticket that has never been called gets the outline style, and once calls is above
            // 0 the button switches to the soft style.
            val style =
                if (calls == 0) PickupButtonStyle.OUTLINE else PickupButtonStyle.SOFT
            // showAction gates only the call button; the miss, requeue and seat buttons depend on
            // enabled alone.
            val callEnabled = this.enabled && this.showAction
            DiningQueueButton(text, onClick, modifier, style, callEnabled)
            val missText = stringResource(R.string.queue_miss)
            val onMiss = remember(handler, ticket) {
                DiningQueueTicketRowLambda4(
                    handler = handler,
                    ticket = ticket,
                    handlerType = 1,
                )
            }
            DiningQueueButton(
                missText,
                onMiss,
                flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                neutralStyle,
                this.enabled,
            )
        } else if (status == "MISSED") {
            QueueText(
                stringResource(R.string.queue_missed),
                flowRowScope.run { Modifier.weight(1f, true) },
                QueueDanger,
                ssp(22),
                fontWeight = FontWeight.Medium,
            )
            // Without canRequeue, a missed ticket shows only its label and the seat button added
            // below.
            if (this.canRequeue) {
                val requeueText = stringResource(R.string.queue_requeue)
                val onRequeue = remember(handler, ticket) {
                    DiningQueueTicketRowLambda4(
                        handler = handler,
                        ticket = ticket,
                        handlerType = 2,
                    )
                }
                // The style is left at the button's default.
                DiningQueueButton(
                    requeueText,
                    onRequeue,
                    flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                    enabled = this.enabled,
                )
            }
        } else {
            QueueText(
                stringResource(R.string.queue_seated),
                flowRowScope.run { Modifier.weight(1f, true) },
                QueueSuccess,
                ssp(22),
                fontWeight = FontWeight.Medium,
            )
            val deskName = ticket.deskName ?: ""
            // A null desk name becomes empty, and an empty or whitespace-only name is shown as an
            // em dash.
            QueueText(
                if (deskName.isBlank()) "\u2014" else deskName,
                flowRowScope.run { Modifier.weight(1f, true) },
                QueueInk,
                ssp(22),
            )
        }
        // This check repeats the status split so that the trailing button is chosen apart from the
        // first branch. Handler types 3 and 4 send the Seat and Details prompts.
        if (status != "WAITING" && status != "MISSED") {
            val detailsText = stringResource(R.string.queue_details)
            val onDetails = remember(handler, ticket) {
                DiningQueueTicketRowLambda4(
                    handler = handler,
                    ticket = ticket,
                    handlerType = 4,
                )
            }
            // The details button keeps the button's default enabled state (the call marked it
            // defaulted), so details open even while actions are off.
            DiningQueueButton(
                detailsText,
                onDetails,
                flowRowScope.run { Modifier.weight(1f, true) },
                neutralStyle,
            )
        } else {
            val seatText = stringResource(R.string.queue_seat)
            val onSeat = remember(handler, ticket) {
                DiningQueueTicketRowLambda4(
                    handler = handler,
                    ticket = ticket,
                    handlerType = 3,
                )
            }
            // The seat button uses PickupButtonStyle.PRIMARY for both WAITING and MISSED tickets
            // and follows enabled only.
            DiningQueueButton(
                seatText,
                onSeat,
                flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                PickupButtonStyle.PRIMARY,
                this.enabled,
            )
        }
    }
}
