/*
 * Builds the body of a queue-ticket dialog in Compose. It has a header row with a title and a
 * close button, a scrollable middle section, and a bottom row of buttons. The middle section shows
 * the ticket number and party line, an optional note, an optional wait estimate, and a list of
 * labelled detail lines drawn by QueueDetailLine, with queueTime formatting the issue time.
 * Whether `issued` is null switches both the header title and its colour and the layout of the
 * bottom buttons. A null `onReprint` removes the reprint button entirely. Nothing is held between
 * calls: all output comes from the parameters.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * `issued` being null selects the details wording and the Done-plus-reprint-ticket layout; a
 * non-null value selects the taken wording, enables the wait estimate, and offers a receipt
 * reprint instead.
 */
@Composable
fun DiningQueueTicketDialogContent(
    topPadding: Dp,
    issued: DiningQueueIssued?,
    onClose: () -> Unit,
    note: String?,
    isHighlighted: Boolean,
    ticket: DiningQueueTicket,
    timePattern: String,
    onReprint: (() -> Unit)?,
) {
    // Fills the whole dialog area. Top padding comes from the caller, while the other three sides
    // use fixed scaled sizes.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    start = sdp(40),
                    top = topPadding,
                    end = sdp(40),
                    bottom = sdp(32),
                ),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(1f),
        ) {
            // This leading spacer sits opposite the close button, so the weighted title takes
            // whatever width is left between the two.
            Spacer(
                modifier = Modifier.width(sdpAtLeast(48f, 40)),
            )
            // With `issued` null, the details string is drawn in QueueInk; otherwise the taken
            // string is drawn in QueueSuccess. The title may wrap to three lines, pushing the row
            // taller.
            QueueText(
                text =
                    stringResource(
                        if (issued == null) R.string.queue_details else R.string.queue_taken,
                    ),
                modifier = Modifier.weight(1f, true),
                color = if (issued == null) QueueInk else QueueSuccess,
                fontSize = sspAtLeast(10f, 24),
                fontWeight = FontWeight.Medium,
                maxLines = 3,
            )
            // The touch, visual and icon sizes are all 40, so the close button's tappable area
            // matches what is drawn.
            CoreDialogCloseButton(
                onClick = onClose,
                containerColor = Color.Transparent,
                contentColor = Color(0xFF4A4C4E),
                touchSizeDp = 40f,
                visualSizeDp = 40f,
                iconSizeDp = 40f,
            )
        }
        // The weight with `fill = false` lets this section take at most the height left after the
        // header and buttons, but shrink to its content when that is shorter. Past that height it
        // scrolls, so the button row below always keeps its space.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
            modifier =
                Modifier
                    .weight(
                        weight = 1f,
                        fill = false,
                    ).fillMaxWidth(
                        fraction = 1f,
                    ).verticalScroll(
                        state = rememberScrollState(),
                    ),
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The ticket number is the largest text in the dialog and is drawn in
                // PickupOrange.
                QueueText(
                    text = ticket.number,
                    color = PickupOrange,
                    fontSize = sspAtLeast(25f, 72),
                    fontWeight = FontWeight.Medium,
                    maxLines = 3,
                )
                QueueText(
                    text = queueParty(ticket),
                    color = QueueMuted,
                    fontSize = sspAtLeast(9f, 22),
                    maxLines = 3,
                )
            }
            // A null note hides the box completely; an empty or blank string still draws the box
            // with its minimum height.
            val orderNoteText =
                note
            if (orderNoteText != null) {
                // When highlighted, the note uses a QueueTile background with QueueSuccess text.
                // Otherwise it uses a QueueSoft background with PickupOrange text.
                val orderNoteBackground =
                    if (isHighlighted) QueueTile else QueueSoft
                Box(
                    contentAlignment = Alignment.Center,
                    modifier =
                        Modifier
                            .fillMaxWidth(1f)
                            .heightIn(min = sdp(72))
                            .background(orderNoteBackground, RoundedCornerShape(sdp(12)))
                            .padding(horizontal = sdp(12), vertical = sdp(8)),
                ) {
                    QueueText(
                        text = orderNoteText,
                        color = if (isHighlighted) QueueSuccess else PickupOrange,
                        fontSize = sspAtLeast(11f, 30),
                        fontWeight = FontWeight.Medium,
                        maxLines = 3,
                    )
                }
            }
            // The estimate appears only when a ticket has just been issued and that issue carries
            // a minute count. The count goes through `toInt` before it is inserted into the
            // formatted string.
            val estimatedMinutes =
                issued?.estimatedMinutes
            if (estimatedMinutes != null) {
                QueueText(
                    text = stringResource(R.string.queue_estimated, estimatedMinutes.toInt()),
                    color = QueueMuted,
                    fontSize = sspAtLeast(9f, 22),
                )
            }
            HorizontalDivider(
                thickness = sdp(1),
                color = QueueBorder,
            )
            // Detail lines always appear in this order: guests, phone, time, source. Each one is
            // drawn by QueueDetailLine.
            Column(
                verticalArrangement = Arrangement.spacedBy(sdp(13)),
                horizontalAlignment = Alignment.Start,
            ) {
                QueueDetailLine(
                    R.string.queue_guests,
                    stringResource(R.string.core_customer_display_guests_count, ticket.guests.toString()),
                )
                // A phone that is empty or only whitespace is shown as a dash, so the row never
                // renders with an empty value.
                val phone = ticket.phone
                QueueDetailLine(
                    R.string.queue_phone,
                    phone.ifBlank { "—" },
                )
                // `timePattern` is passed straight to SimpleDateFormat via queueTime. A malformed
                // pattern makes that constructor throw during composition.
                QueueDetailLine(
                    R.string.queue_time,
                    queueTime(ticket.issuedAt, timePattern),
                )
                // The source label comes only from the `selfService` flag: true gives the
                // self-service text, false gives the walk-in text.
                QueueDetailLine(
                    R.string.queue_source,
                    stringResource(
                        if (ticket.selfService) R.string.queue_self_service else R.string.queue_walk_in,
                    ),
                )
            }
        }
        // Every button gets weight 1, so two buttons split the row's width equally and a lone Done
        // button takes the full width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.Top,
            modifier =
                Modifier
                    .fillMaxWidth(1f)
                    .padding(top = sdp(16)),
        ) {
            val doneText = stringResource(R.string.core_common_done)
            val primaryButtonStyle = PickupButtonStyle.PRIMARY
            val reprintOnClick = onReprint
            // For a ticket being viewed with reprint available, Done comes first in the default
            // style and "reprint ticket" comes second as primary. In every other case, an optional
            // "reprint receipt" button in the default style comes first and Done is always last
            // and primary.
            if (issued == null && reprintOnClick != null) {
                DiningQueueButton(
                    label = doneText,
                    onClick = onClose,
                    modifier = Modifier.weight(1f, true),
                )
                DiningQueueButton(
                    label = stringResource(R.string.queue_reprint_ticket),
                    onClick = reprintOnClick,
                    modifier = Modifier.weight(1f, true),
                    style = primaryButtonStyle,
                )
            } else {
                if (reprintOnClick != null) {
                    DiningQueueButton(
                        label = stringResource(R.string.pos_ui_reprint_receipt),
                        onClick = reprintOnClick,
                        modifier = Modifier.weight(1f, true),
                    )
                }
                DiningQueueButton(
                    label = doneText,
                    onClick = onClose,
                    modifier = Modifier.weight(1f, true),
                    style = primaryButtonStyle,
                )
            }
        }
    }
}

/** One line of the ticket's details: the label ([labelRes]) at the start, [value] at the end. */
@Composable
fun QueueDetailLine(labelRes: Int, value: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth(1f),
    ) {
        // The label is limited to one line and has no weight, so it keeps its natural width and
        // the value gets the rest.
        QueueText(
            text = stringResource(labelRes),
            color = QueueMuted,
            fontSize = sspAtLeast(9f, 22),
            maxLines = 1,
        )
        // The value fills the remaining width, is right-aligned against the row's end, and wraps
        // to at most three lines.
        QueueText(
            text = value,
            modifier = Modifier.weight(1f, true),
            color = QueueInk,
            fontSize = sspAtLeast(9f, 22),
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
            maxLines = 3,
        )
    }
}

/** The ticket's issue time ([issuedAt], epoch milliseconds) in [pattern], in this device's zone. */
fun queueTime(issuedAt: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(issuedAt))
