package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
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
 */
@OptIn(ExperimentalLayoutApi::class)
class DiningQueueTicketRowLambda2(
    private val ticket: DiningQueueTicket,
    private val handler: Function1<DiningQueuePrompt, Unit>,
    private val enabled: Boolean,
    private val showAction: Boolean,
    private val compact: Boolean,
    private val canRequeue: Boolean,
) : Function3<FlowRowScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        changed: Int,
    ) {

        // Status is matched as a plain string; any value other than WAITING or MISSED is rendered
        // as seated.
        val status = ticket.status

        var changedCopy = changed

        // When the caller leaves the scope's change bits undetermined, the scope is compared here:
        // 4 marks it changed, 2 unchanged.
        if ((changedCopy and 6) == 0) {

            changedCopy =
                changedCopy or if (composer.changed(flowRowScope)) 4 else 2

        }

        // Skips the row content and keeps the previous slots when nothing changed and
        // recomposition isn't forced.
        if (composer.shouldExecute((changedCopy and 19) != 18, changedCopy and 1)) {

            val calls = ticket.calls
            val neutralStyle = PickupButtonStyle.NEUTRAL

            if (status == "WAITING") {
                // Each status branch opens its own keyed group, so switching status never reuses
                // remembered slots from another branch.
                composer.startReplaceGroup(1948969388)

                // The first call shows the plain call label; later calls show the count, e.g.
                // calls = 2 formats queue_call_count with 2.
                val text = if (calls == 0) {
                    composer.startReplaceGroup(2002533716)
                    val callText = stringResource(R.string.queue_call, composer)
                    composer.endReplaceGroup()
                    callText
                } else {
                    composer.startReplaceGroup(2002535688)
                    val callCountText =
                        stringResource(R.string.queue_call_count, arrayOf<Any>(calls), composer)
                    composer.endReplaceGroup()
                    callCountText
                }

                // Click lambdas are rebuilt whenever the handler or ticket instance changes, so a
                // click never reports a stale ticket. Remember slots are positional, so the order
                // of these blocks within each group must stay fixed.
                val invalid = composer.changed(handler) or composer.changedInstance(ticket)
                var rememberedValue = composer.rememberedValue()
                if (invalid || rememberedValue == Composer.Empty) {
                    rememberedValue = DiningQueueTicketRowLambda4(
                        handler = handler,
                        ticket = ticket,
                        handlerType = 0,
                    )
                    composer.updateRememberedValue(rememberedValue)
                }
                val onClick = rememberedValue as Function0<Unit>

                // Call and miss buttons split the row width equally and stretch to the tallest
                // item in the row.
                val modifier = flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() }

                // Outline style only before the first call; soft once the ticket has been called
                // at least once.
                val style =
                    if (calls == 0) PickupButtonStyle.OUTLINE else PickupButtonStyle.SOFT

                // Calling also needs showAction, while the miss button depends on enabled alone.
                val callEnabled = this.enabled && this.showAction

                DiningQueueButton(
                    text, onClick, modifier, style, callEnabled, this.compact,
                    0.0f, 0, 0, false, composer, 0, 0, 1952,
                )

                val missText = stringResource(R.string.queue_miss, composer)

                val invalid0 = composer.changed(handler) or composer.changedInstance(ticket)
                var rememberedValue0 = composer.rememberedValue()
                if (invalid0 || rememberedValue0 == Composer.Empty) {
                    rememberedValue0 = DiningQueueTicketRowLambda4(
                        handler = handler,
                        ticket = ticket,
                        handlerType = 1,
                    )
                    composer.updateRememberedValue(rememberedValue0)
                }

                DiningQueueButton(
                    missText,
                    rememberedValue0 as Function0<Unit>,
                    flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                    neutralStyle,
                    this.enabled,
                    this.compact,
                    0.0f, 0, 0, false, composer, 3072, 0, 1952,
                )

                composer.endReplaceGroup()
            } else if (status == "MISSED") {
                composer.startReplaceGroup(1949820896)

                QueueText(
                    stringResource(R.string.queue_missed, composer),
                    flowRowScope.run { Modifier.weight(1f, true) },
                    QueueDanger,
                    ssp(22, composer),
                    0L,
                    FontWeight.Medium,
                    0, 0, 0, null, composer, 196992, 976,
                )

                // A missed ticket gets a requeue button only when canRequeue is set; its Seat
                // button below is shown either way.
                if (this.canRequeue) {
                    composer.startReplaceGroup(2002566625)

                    val requeueText = stringResource(R.string.queue_requeue, composer)

                    val invalid = composer.changed(handler) or composer.changedInstance(ticket)
                    var rememberedValue = composer.rememberedValue()
                    if (invalid || rememberedValue == Composer.Empty) {
                        rememberedValue = DiningQueueTicketRowLambda4(
                            handler = handler,
                            ticket = ticket,
                            handlerType = 2,
                        )
                        composer.updateRememberedValue(rememberedValue)
                    }

                    DiningQueueButton(
                        requeueText,
                        rememberedValue as Function0<Unit>,
                        flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                        null,
                        this.enabled,
                        this.compact,
                        0.0f, 0, 0, false, composer, 0, 0, 1960,
                    )
                    composer.endReplaceGroup()
                } else {
                    // The empty group keeps the group structure the same shape whether or not the
                    // requeue button is shown.
                    composer.startReplaceGroup(1950284625)
                    composer.endReplaceGroup()
                }

                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1950329420)

                QueueText(
                    stringResource(R.string.queue_seated, composer),
                    flowRowScope.run { Modifier.weight(1f, true) },
                    QueueSuccess,
                    ssp(22, composer),
                    0L,
                    FontWeight.Medium,
                    0, 0, 0, null, composer, 196992, 976,
                )

                // A null or blank desk name is shown as an em dash instead of an empty cell.
                val deskName = ticket.deskName ?: ""

                QueueText(
                    if (deskName.isBlank()) "\u2014" else deskName,
                    flowRowScope.run { Modifier.weight(1f, true) },
                    QueueInk,
                    ssp(22, composer),
                    0L,
                    null,
                    0, 0, 0, null, composer, 384, 1008,
                )

                composer.endReplaceGroup()
            }

            // Waiting and missed tickets get a primary Seat button; every other status gets a
            // Details button instead.
            if (status != "WAITING" && status != "MISSED") {
                composer.startReplaceGroup(1950997284)

                val detailsText = stringResource(R.string.queue_details, composer)

                val invalid = composer.changed(handler) or composer.changedInstance(ticket)
                var rememberedValue = composer.rememberedValue()
                if (invalid || rememberedValue == Composer.Empty) {
                    rememberedValue = DiningQueueTicketRowLambda4(
                        handler = handler,
                        ticket = ticket,
                        handlerType = 4,
                    )
                    composer.updateRememberedValue(rememberedValue)
                }

                DiningQueueButton(
                    detailsText,
                    rememberedValue as Function0<Unit>,
                    flowRowScope.run { Modifier.weight(1f, true) },
                    neutralStyle,
                    false,
                    this.compact,
                    0.0f, 0, 0, false, composer, 3072, 0, 1968,
                )

                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1950710100)

                val seatText = stringResource(R.string.queue_seat, composer)

                val invalid = composer.changed(handler) or composer.changedInstance(ticket)
                var rememberedValue = composer.rememberedValue()
                if (invalid || rememberedValue == Composer.Empty) {
                    rememberedValue = DiningQueueTicketRowLambda4(
                        handler = handler,
                        ticket = ticket,
                        handlerType = 3,
                    )
                    composer.updateRememberedValue(rememberedValue)
                }

                DiningQueueButton(
                    seatText,
                    rememberedValue as Function0<Unit>,
                    flowRowScope.run { Modifier.weight(1f, true).fillMaxRowHeight() },
                    PickupButtonStyle.PRIMARY,
                    this.enabled,
                    this.compact,
                    0.0f, 0, 0, false, composer, 3072, 0, 1952,
                )

                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
