/*
 * Turns a DiningQueuePageState and the current DiningQueueInput into the queue page's panels and
 * dialogs, and hands every choice back through callbacks rather than changing anything itself.
 * Edits to the take form leave as new input copies through onInputChange, group tabs as an index,
 * ticket lines as a ticket id, and management and ticket actions as DiningQueuePrompt values.
 * DiningQueueEntryContent switches between the status panel and the take form through a
 * MutableState its caller owns, and DiningQueueDialogs draws one dialog for whichever prompt is
 * current. Beyond scroll positions, the only state kept here is the voice dialog's draft. The
 * page's busy and writable flags gate most actions.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueRules
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.ordersystem.advertisement.R

// The dining-queue page's panels and dialogs that DiningQueueActivity and DiningQueueScreen call,
// written as ordinary composables from their callers' arguments.

/** A top-bar icon action of the queue page ([tint]: the icon's own colours unless given). */
@Composable
internal fun PickupIconButton(
    @DrawableRes icon: Int,
    description: String,
    onClick: () -> Unit,
    tint: Color = Color.Unspecified,
) {
    IconButton(onClick = onClick) {
        Icon(painterResource(icon), contentDescription = description, tint = tint)
    }
}

/**
 * The portrait top bar of a queue terminal: in self service only the staff-mode return, else the
 * voice, customer-screen and settings actions.
 */
@Composable
internal fun DiningQueueTerminalTopBar(
    selfService: Boolean,
    @DrawableRes voiceIcon: Int,
    @DrawableRes screenIcon: Int,
    onVoice: () -> Unit,
    onScreen: () -> Unit,
    onStaffMode: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In customer mode only the text return is drawn, so onVoice, onScreen and onSettings
        // cannot be reached from this bar.
        if (selfService) {
            TextButton(onClick = onStaffMode) {
                Text(stringResource(R.string.dining_queue_exit_self_service))
            }
        } else {
            PickupIconButton(voiceIcon, stringResource(R.string.tip_pickup_voice_settings), onVoice)
            PickupIconButton(screenIcon, stringResource(R.string.tip_pickup_display_settings), onScreen)
            // The settings drawable is fixed here, while the voice and screen icons come in as
            // arguments.
            PickupIconButton(R.drawable.core_login_settings, stringResource(R.string.core_base_settings), onSettings)
        }
    }
}

/**
 * The take-a-number form: guest count, phone, print choice and the take button. Taking needs an
 * open queue this device may write, a guest count and a phone of 3 to 20 digits.
 */
@Composable
internal fun DiningQueueEntryPanel(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    compact: Boolean,
    onInputChange: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
) {
    // An empty field, or digits beyond the Int range, give 0, and that 0 is still passed to
    // groupForIssue.
    val guests = input.guests.toIntOrNull() ?: 0
    // The second argument is the inverse of compact, so the handheld call from
    // DiningQueueEntryContent, which passes compact = true, sends false.
    val group = state.config?.groupForIssue(guests, !compact)
    // Example: with the queue accepting, the device writable and idle, and guests "4" mapped to a
    // group, phone "12345" enables the button and "12" does not. The upper bound of 20 cannot
    // fail, because the phone field already trims its input to 20 digits.
    val canTake = state.snapshot.accepting && state.writable && !state.busy &&
        group != null && input.phone.length in 3..20
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White, RoundedCornerShape(10.sdp))
            .verticalScroll(rememberScrollState())
            .padding(24.sdp),
        verticalArrangement = Arrangement.spacedBy(16.sdp),
    ) {
        // Non-digits are dropped as they are typed, so "4a" is stored as "4". There is no length
        // cap, so a very long entry reaches toIntOrNull above and counts as 0.
        OutlinedTextField(
            value = input.guests,
            onValueChange = { value -> onInputChange(input.copy(guests = value.filter(Char::isDigit))) },
            label = { Text(stringResource(R.string.queue_guests)) },
            enabled = !state.busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().testTag("dining-queue-guests"),
        )
        // Digits are kept first and then trimmed, so a pasted "12-34" becomes "1234" and a
        // 25-digit paste keeps its first 20.
        OutlinedTextField(
            value = input.phone,
            onValueChange = { value -> onInputChange(input.copy(phone = value.filter(Char::isDigit).take(20))) },
            label = { Text(stringResource(R.string.queue_phone)) },
            enabled = !state.busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().testTag("dining-queue-phone"),
        )
        // The group name is shown exactly when the group part of canTake holds, so staff can see
        // which group the guest count falls into.
        group?.let {
            QueueText(text = it.name, color = QueueMuted, fontSize = 20.ssp())
        }
        // Self service always prints, so the choice is shown to staff only.
        if (compact) {
            // Only input.print is changed here. When compact is false, no checkbox is drawn and
            // the form keeps whatever print value input already holds.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = input.print,
                    onCheckedChange = { onInputChange(input.copy(print = it)) },
                    enabled = !state.busy,
                )
                QueueText(text = stringResource(R.string.queue_print), fontSize = 20.ssp())
            }
        }
        // onTake gets no arguments, so whoever handles it has to work from the input it last
        // received through onInputChange.
        DiningQueueButton(
            label = stringResource(R.string.queue_taken),
            onClick = onTake,
            modifier = Modifier.fillMaxWidth().testTag("dining-queue-take"),
            style = PickupButtonStyle.PRIMARY,
            enabled = canTake,
        )
    }
}

/**
 * The staff side of the queue: the groups as tabs ([onQueue] with the group's index), the waiting
 * tickets of the selected group (or all) opening their details through [onPrompt], the management
 * menu (self service, reset and stop through [onManage], start) and the retry action.
 */
@Composable
internal fun DiningQueueStatusPanel(
    state: DiningQueuePageState,
    onQueue: (Int) -> Unit,
    onPrompt: (String) -> Unit,
    onSelfService: () -> Unit,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onManage: (DiningQueuePrompt) -> Unit,
) {
    val snapshot = state.snapshot
    val groups = state.config?.groups.orEmpty()
    // The history flag picks which list is shown. The group filter below is then applied to either
    // list.
    val tickets = if (state.history) snapshot.history else snapshot.waiting
    // A null queueId shows every ticket. With queueId 2, only tickets whose queueId is 2 are
    // shown.
    val shown = tickets.filter { state.queueId == null || it.queueId == state.queueId }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White, RoundedCornerShape(10.sdp))
            .verticalScroll(rememberScrollState())
            .padding(16.sdp),
        verticalArrangement = Arrangement.spacedBy(12.sdp),
    ) {
        // With no config, or a config without groups, the tab row is left out, and the list is
        // then filtered only by queueId.
        if (groups.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.sdp)) {
                groups.forEachIndexed { index, group ->
                    val count = snapshot.waiting.count { it.queueId == group.id }
                    // onQueue receives the group's position in config.groups, while the selected
                    // tab is found by comparing state.queueId with group.id.
                    QueueListTab(
                        title = "${group.name} ($count)",
                        selected = state.queueId == group.id,
                        onClick = { onQueue(index) },
                    )
                }
            }
        }
        // A line hands back only the ticket id. The line itself ignores clicks while the page is
        // busy.
        shown.forEach { ticket ->
            DiningQueueTicketLine(ticket, state, onClick = { onPrompt(ticket.id) })
        }
        // Self service, reset, and stop or start, behind the management menu.
        DiningQueueManagementMenu(
            state = state,
            onPrompt = onManage,
            onStart = onStart,
            onSelfService = onSelfService,
            modifier = Modifier.fillMaxWidth(),
        )
        // The retry row is added under the list and menu, so a failed refresh still shows the last
        // snapshot.
        if (state.refreshFailed) {
            QueueText(text = stringResource(R.string.queue_config_failed), color = QueueMuted, fontSize = 18.ssp())
            DiningQueueButton(
                label = stringResource(R.string.core_common_retry),
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Draws one ticket row with its number, the party text from queueParty and, once the ticket has
 * been called at least once, its call count; the row ignores clicks while the page is busy.
 */
@Composable
private fun DiningQueueTicketLine(ticket: DiningQueueTicket, state: DiningQueuePageState, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(QueueTile, RoundedCornerShape(8.sdp))
            .clickable(enabled = !state.busy, onClick = onClick)
            .padding(12.sdp),
        horizontalArrangement = Arrangement.spacedBy(16.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QueueText(text = ticket.number, fontSize = 28.ssp(), fontWeight = FontWeight.Bold)
        QueueText(text = queueParty(ticket), color = QueueMuted, fontSize = 18.ssp(), modifier = Modifier.weight(1f))
        if (ticket.calls > 0) {
            QueueText(
                text = stringResource(R.string.queue_call_count, ticket.calls),
                color = QueueAccentText,
                fontSize = 16.ssp(),
            )
        }
    }
}

/**
 * The handheld portrait entry of a queue terminal: the status (or [invalidStatus] with its
 * actions) until the take form is opened ([entryToken]), then the form with a way back.
 */
@Composable
internal fun DiningQueueEntryContent(
    state: DiningQueuePageState,
    entryToken: MutableState<Boolean>,
    onBack: ((Boolean) -> Unit)?,
    invalidStatus: Int?,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onSelfService: () -> Unit,
    input: DiningQueueInput,
    onInputChange: (DiningQueueInput) -> Unit,
    onTake: () -> Unit,
    onQueue: (Int) -> Unit,
    onPrompt: (String) -> Unit,
    onManage: (DiningQueuePrompt) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.sdp),
        verticalArrangement = Arrangement.spacedBy(16.sdp),
    ) {
        // The form needs both the open flag and no invalid status. If a status appears while the
        // form is open, the status view returns but entryToken stays true, so the form comes back
        // as soon as the status clears.
        if (entryToken.value && invalidStatus == null) {
            // Going back only flips the flag. The typed input is kept, because it belongs to the
            // caller.
            TextButton(onClick = { entryToken.value = false }) {
                Text(stringResource(R.string.queue_title))
            }
            // Passing compact = true shows the print checkbox and sends false as groupForIssue's
            // second argument.
            DiningQueueEntryPanel(state, input, true, onInputChange, onTake)
        } else {
            invalidStatus?.let { status ->
                QueueText(text = stringResource(status), fontSize = 28.ssp(), fontWeight = FontWeight.Medium)
                // The loading status is the only one shown without a retry button; any other
                // status resource gets one.
                if (status != R.string.queue_loading) {
                    DiningQueueButton(
                        label = stringResource(R.string.core_common_retry),
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The take button is offered only while there is no invalid status, which matches the
            // condition the form itself needs above.
            if (invalidStatus == null) {
                DiningQueueButton(
                    label = stringResource(R.string.queue_taken),
                    onClick = { entryToken.value = true },
                    style = PickupButtonStyle.PRIMARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The status panel is drawn in both cases of this branch, so groups, tickets and the
            // menu stay usable while a status message is shown.
            DiningQueueStatusPanel(state, onQueue, onPrompt, onSelfService, onStart, onRetry, onManage)
            // In this branch entryToken is true only when an invalid status hid an open form. In
            // that case back receives true, and otherwise false.
            onBack?.let { back ->
                TextButton(onClick = { back(entryToken.value) }) {
                    Text(stringResource(R.string.core_common_cancel))
                }
            }
        }
    }
}

/**
 * The page's prompts: the issued ticket, the ticket details with call / miss / requeue / seat /
 * reprint, the seat picker, and the confirmations of reset, stop and the ticket actions.
 */
@Composable
internal fun DiningQueueDialogs(
    page: DiningQueuePageState,
    prompt: DiningQueuePrompt?,
    selfService: Boolean,
    managementEnabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (DiningQueuePrompt) -> Unit,
    onSeat: (DiningQueueTicket, DiningQueueDesk, Boolean) -> Unit,
    onPrint: (DiningQueueTicket) -> Unit,
) {
    // No prompt means no dialog. Every other case draws exactly one AlertDialog, and dismissing it
    // is left to onDismiss.
    when (prompt) {
        null -> Unit
        is DiningQueuePrompt.Issued -> {
            val ticket = prompt.result.ticket
            // The issued-ticket dialog only informs. Its confirm button just dismisses it, and the
            // estimate line appears only when estimatedMinutes is present.
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_confirm)) } },
                title = { Text(ticket.number) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.sdp)) {
                        Text(queueParty(ticket))
                        Text(stringResource(R.string.queue_ahead, ticket.issuedAhead))
                        prompt.result.estimatedMinutes?.let { Text(stringResource(R.string.queue_estimated, it)) }
                    }
                },
            )
        }
        is DiningQueuePrompt.Details -> {
            val ticket = prompt.ticket
            // Whether a ticket is waiting is decided by comparing its status string with
            // "WAITING".
            val waiting = ticket.status == "WAITING"
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
                title = { Text(ticket.number) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.sdp)) {
                        Text(queueParty(ticket))
                        if (ticket.phone.isNotBlank()) Text(ticket.phone)
                        // Staff manage the ticket; self service only sees it.
                        if (managementEnabled && !selfService && !page.busy && page.writable) {
                            // A waiting ticket offers call, miss and seat. Any other ticket offers
                            // requeue only while it has no desk. Example: a seated ticket with a
                            // deskId offers only reprint.
                            if (waiting) {
                                listOf(
                                    DiningQueueAction.CALL to R.string.queue_call,
                                    DiningQueueAction.MISS to R.string.queue_miss,
                                ).forEach { (action, label) ->
                                    TextButton(onClick = { onConfirm(DiningQueuePrompt.TicketAction(ticket, action)) }) {
                                        Text(stringResource(label))
                                    }
                                }
                                // Seating goes out as a Seat prompt, which the Seat branch below
                                // draws as the table picker.
                                TextButton(onClick = { onConfirm(DiningQueuePrompt.Seat(ticket)) }) {
                                    Text(stringResource(R.string.queue_seat))
                                }
                            } else if (ticket.deskId == null) {
                                TextButton(onClick = {
                                    onConfirm(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.REQUEUE))
                                }) { Text(stringResource(R.string.queue_requeue)) }
                            }
                            // Reprint skips any confirmation and goes straight to onPrint, but
                            // only inside the same management, staff, idle and writable check.
                            TextButton(onClick = { onPrint(ticket) }) { Text(stringResource(R.string.queue_reprint_ticket)) }
                        }
                    }
                },
            )
        }
        is DiningQueuePrompt.Seat -> {
            val ticket = prompt.ticket
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
                title = { Text(stringResource(R.string.queue_arrange_table)) },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.sdp),
                    ) {
                        // The empty message shows only when there are no desks at all, and the
                        // cancel button stays available either way.
                        if (page.desks.isEmpty()) Text(stringResource(R.string.queue_no_desks))
                        // A desk is labelled by joining its non-blank parts: area "Hall" and name
                        // "A1" give "Hall · A1", and a blank area leaves "A1". Choosing one checks
                        // only busy here, and managementEnabled is passed along to onSeat.
                        page.desks.forEach { desk ->
                            TextButton(
                                onClick = { onSeat(ticket, desk, managementEnabled) },
                                enabled = !page.busy,
                            ) { Text(listOf(desk.areaName, desk.name).filter(String::isNotBlank).joinToString(" · ")) }
                        }
                    }
                },
            )
        }
        else -> {
            // Reset and stop show their own label, and a ticket action shows the ticket number
            // followed by the action's label. Any other prompt reaching this branch gets an empty
            // text.
            val text = when (prompt) {
                DiningQueuePrompt.Reset -> stringResource(R.string.queue_reset)
                DiningQueuePrompt.Stop -> stringResource(R.string.queue_stop)
                is DiningQueuePrompt.TicketAction -> "${prompt.ticket.number} · " + stringResource(
                    when (prompt.action) {
                        DiningQueueAction.CALL -> R.string.queue_call
                        DiningQueueAction.MISS -> R.string.queue_miss
                        DiningQueueAction.REQUEUE -> R.string.queue_requeue
                    },
                )
                else -> ""
            }
            // The confirm button hands back the prompt unchanged and is disabled while busy, but
            // cancelling stays possible.
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = { onConfirm(prompt) }, enabled = !page.busy) {
                        Text(stringResource(R.string.core_common_confirm))
                    }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
                text = { Text(text) },
            )
        }
    }
}

/** The call voice: on or off, and the language of the announcement. */
@Composable
internal fun DiningQueueVoiceDialog(
    value: DiningQueueVoice,
    rules: DiningQueueRules?,
    onDismiss: () -> Unit,
    onSave: (DiningQueueVoice) -> Unit,
) {
    // The draft is keyed on value, so a new value from the caller replaces unsaved edits. Cancel
    // does not reset it; the draft lasts until value changes or the dialog leaves composition.
    var draft by remember(value) { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(draft) }) { Text(stringResource(R.string.core_common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
        title = { Text(stringResource(R.string.queue_voice)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.sdp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.pickup_voice), modifier = Modifier.weight(1f))
                    Switch(checked = draft.enabled, onCheckedChange = { draft = draft.copy(enabled = it) })
                }
                // The announcement template is shown only when the rules carry a non-blank one.
                rules?.announcementTemplate?.takeIf(String::isNotBlank)?.let { Text(it, color = QueueMuted) }
                // Each language gets a checkbox that acts as a single choice, because only the one
                // equal to draft.language is checked. Turning the voice off disables the rows but
                // keeps the chosen language in the draft.
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = draft.enabled) { draft = draft.copy(language = language) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = draft.language == language,
                            onCheckedChange = { draft = draft.copy(language = language) },
                            enabled = draft.enabled,
                        )
                        Text(stringResource(language.nativeLabelResId))
                    }
                }
            }
        },
    )
}

/** A queue terminal's return from customer mode to staff mode. */
@Composable
internal fun DiningQueueStaffModeConfirmDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Confirming is blocked while busy, but the dialog can still be dismissed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = !busy) { Text(stringResource(R.string.core_common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
        text = { Text(stringResource(R.string.dining_queue_exit_self_service)) },
    )
}

/** The end of a staff member's self-service session ([creator]: who opened it). */
@Composable
internal fun DiningQueueReturnDialog(
    creator: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A blank creator leaves the body empty, and the dialog still shows its title and both
    // buttons.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.core_common_confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_common_cancel)) } },
        title = { Text(stringResource(R.string.dining_queue_exit_self_service)) },
        text = { if (creator.isNotBlank()) Text(creator) },
    )
}
