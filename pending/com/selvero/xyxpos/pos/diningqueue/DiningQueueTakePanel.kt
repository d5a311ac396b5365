package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.widght.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun DiningQueueTakePanel(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    rightToLeft: Boolean,
    onInput: (String) -> Unit,
    onTake: () -> Unit,
    modifier: Modifier,
    roomy: Boolean = false,
    minTouchInset: Dp = 0.dp,
) {
    val desks = state.desks
    val snapshot = state.snapshot
    val formRevision = input.formRevision
    // This restarts as false whenever the form revision or the text direction changes, so a new
    // form never keeps the previous value.
    val managerState = remember(formRevision, rightToLeft) { mutableStateOf(false) }
    val manager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val portrait = isPortraitWindow()
    // An empty or non-numeric guest entry becomes 0 and still goes into the group lookup.
    val guests = input.guests.toIntOrNull() ?: 0
    val config = state.config
    val group = config?.groupForIssue(guests, rightToLeft)
    val accepting = snapshot.accepting
    val waiting = snapshot.waiting
    val writable = state.writable
    val busy = state.busy
    val phone = input.phone
    val canTakeTicket = accepting && writable && !busy
    // A member search needs ticket taking to be open, a resolved group and a phone of 3 to 20
    // characters, both ends included.
    val canSearchMember = canTakeTicket && group != null && phone.length in 3..20

    // This is 0 when there is no group or the waiting list is null or empty. Otherwise it counts
    // only entries queued for this group.
    val waitingCount = remember(group?.id, waiting) {
        if (group == null || waiting.isNullOrEmpty()) 0 else {
            waiting.count { it.queueId == group.id }.toInt()
        }
    }
    // A desk counts when its configured capacity is at least the party size, and a missing
    // capacity counts as 0. For 4 guests and capacities 2, 4 and 6 the count is 2. With 0 guests
    // every desk counts.
    val eligibleDeskCount =
        remember(group, guests, desks) {
            if (group == null || desks.isNullOrEmpty()) 0 else {
                desks.count {
                    (group.configuredDeskCapacity(
                        it.id,
                        it.deskModelId,
                        it.capacity
                    ) ?: 0) >= guests
                }.toInt()
            }
        }
    // The waiting count is shown only when more parties wait for this group than there are desks
    // that fit them. With 5 waiting and 3 eligible desks it is 5; otherwise it is null.
    val conflictText = if (eligibleDeskCount >= 0 && waitingCount > eligibleDeskCount) waitingCount else null
    // This value is used as the panel's corner radius. Roomy layouts use their own size, and
    // portrait windows round more than landscape ones.
    val touchMinHeight = if (roomy) sdpAtLeast(12f, 30) else sdp(
        if (portrait) 16 else 10
    )
    BoxWithConstraints(
        modifier = modifier.clip(RoundedCornerShape(touchMinHeight)).background(Color.White),
        content = diningQueueTakePanelContent(
            portrait,
            rightToLeft,
            group,
            roomy,
            minTouchInset,
            input,
            canTakeTicket,
            managerState,
            keyboard,
            onInput,
            state,
            conflictText,
            eligibleDeskCount,
            guests,
            manager,
            onTake,
            canSearchMember
        )
    )
}

@Composable
fun QueuePrintOption(
    checked: Boolean,
    enabled: Boolean,
    rightToLeft: Boolean,
    onChecked: (Boolean) -> Unit
) {
    val minTouchHeight = sdpAtLeast(if (rightToLeft) 44f else 32f, if (rightToLeft) 88 else 44)
    // The whole row, label included, toggles as one checkbox.
    Row(
        modifier = Modifier
            .heightIn(min = minTouchHeight)
            .toggleable(checked, enabled, Role.Checkbox, onChecked),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (rightToLeft) sdpAtLeast(5f, 14) else sdp(12))
    ) {
        CoreDialogCheckboxIndicator(
            checked,
            null,
            Modifier.size(sdpAtLeast(if (rightToLeft) 18f else 20f, 32))
        )
        QueueText(
            text = stringResource(R.string.queue_print),
            color = QueueInk,
            minFontSize = sspAtLeast(13f, 24),
            maxFontSize = sspAtLeast(17f, 36),
            fontWeight = FontWeight.Medium
        )
    }
}


@Composable
fun QueueKeypadSpace(
    modifier: Modifier,
    rightToLeft: Boolean,
    content: @Composable BoxScope.() -> Unit,
    roomy: Boolean = false,
    minTouchInset: Dp = 0.dp
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = if (roomy) Alignment.Center else Alignment.TopStart,
        content = diningQueueSpaceContent(rightToLeft, roomy, minTouchInset, content)
    )
}

@Composable
fun QueueNumberInput(
    value: String, label: Int, placeholder: Int, minHeight: Dp, rightToLeft: Boolean,
    enabled: Boolean, modifier: Modifier, height: Int, optional: Int?, onFocus: () -> Unit,
    onValueChange: (String) -> Unit
) {
    val prompt = stringResource(label)
    // An optional hint replaces the label as supporting text and enlarges the font.
    val supportingText = if (optional == null) prompt else stringResource(optional)
    val fontSize = sspAtLeast(if (optional == null) 10f else 13f, height)
    val textModifier = modifier
        .fillMaxWidth()
        .heightIn(min = minHeight)
        .onFocusChanged { if (it.isFocused) onFocus() }
        .semantics {
            contentDescription = prompt
        }
    CoreManagedBasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = textModifier,
        enabled = enabled,
        singleLine = true,
        textStyle = DiningQueueTextStyle.copy(color = QueueInk, fontSize = fontSize),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number
        ),
        decorationBox = diningQueueNumberContent(
            optional,
            rightToLeft,
            minHeight,
            placeholder,
            value,
            supportingText,
            fontSize
        )
    )
}

@Composable
fun QueueKeypad(
    enabled: Boolean,
    buttonSize: Dp,
    verticalSpacing: Dp,
    modifier: Modifier,
    roomy: Boolean,
    rightToLeft: Boolean,
    onInput: (String) -> Unit
) {
    val clearDescription = stringResource(R.string.pos_backspace)
    // In the non-roomy layout, 50 percent corners make every key fully rounded.
    val keyShape = if (roomy) diningQueueControlShape(true) else RoundedCornerShape(50)
    val labelFontSize = sspAtLeast(16f, if (rightToLeft) 56 else 36)
    // At font scale 1, a 48.dp key caps labels at 32.sp.
    val density = LocalDensity.current
    // Key labels never exceed two thirds of the key height.
    val bodyTextSize = minOf(labelFontSize.value, with(density) { buttonSize.toSp() }.value / 1.5f).sp
    val spacing = sdpAtLeast(6f, 20)
    CoreEqualWidthSelectionGrid(
        items = QueueKeys,
        columns = 3,
        modifier = modifier,
        horizontalSpacing = spacing,
        verticalSpacing = verticalSpacing,
        content = diningQueueKeypadContent(
            buttonSize,
            keyShape,
            enabled,
            onInput,
            clearDescription,
            bodyTextSize
        )
    )
}

/**
 * The grid fills three per row, so this order fixes the layout. The last row places "0" between
 * "clear" and "erase".
 */
val QueueKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "clear", "0", "erase")
