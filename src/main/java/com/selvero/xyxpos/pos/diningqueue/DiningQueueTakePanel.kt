package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.ui.pickup.CoreEqualWidthSelectionGrid
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.ordersystem.advertisement.R

@Composable
fun DiningQueueTakePanel(
    state: DiningQueuePageState,
    input: DiningQueueInput,
    rightToLeft: Boolean,
    onInput: (DiningQueueInput) -> Unit,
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
        CoreAutoSizeText(
            text = stringResource(R.string.queue_print),
            color = QueueInk,
            minFontSize = sspAtLeast(13f, 24),
            fontSize = sspAtLeast(17f, 36),
            fontWeight = FontWeight.Medium,
            style = DiningQueueTextStyle,
        )
    }
}


@Composable
fun QueueKeypadSpace(
    modifier: Modifier,
    rightToLeft: Boolean,
    content: @Composable (Modifier, Dp, Dp) -> Unit,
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
        itemContent = diningQueueKeypadContent(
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

/**
 * The take panel's body in its BoxWithConstraints: the guests and phone fields with the queue
 * status line beside or above the keypad (DiningQueueTakePanelKtLambda7 picks the layout from the
 * panel's height), then the print choice (staff only; self service always prints) and the take
 * button, which clears focus and hides the soft keyboard before taking. Paddings, spacings and
 * heights are chosen (no file tells them): panel padding 20 (24 portrait, 32 roomy), gaps 20,
 * fields and button 88 (110 in self service) scaled.
 */
private fun diningQueueTakePanelContent(
    portrait: Boolean,
    rightToLeft: Boolean,
    group: DiningQueueGroup?,
    roomy: Boolean,
    minTouchInset: Dp,
    input: DiningQueueInput,
    canTakeTicket: Boolean,
    managerState: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    onInput: (DiningQueueInput) -> Unit,
    state: DiningQueuePageState,
    conflictText: Int?,
    eligibleDeskCount: Int,
    guests: Int,
    manager: FocusManager,
    onTake: () -> Unit,
    canSearchMember: Boolean,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val padding = if (roomy) sdpAtLeast(12f, 32) else sdp(if (portrait) 24 else 20)
    val spacing = sdpAtLeast(8f, 20)
    val controlHeight = sdpAtLeast(44f, if (rightToLeft) 110 else 88)
    val fontCap = if (rightToLeft) 36 else 24
    val guestsField = DiningQueueTakePanelKtExternalSyntheticLambda2(
        input, controlHeight, canTakeTicket, fontCap, managerState, keyboard, onInput, !rightToLeft, 0,
    )
    val phoneField = DiningQueueTakePanelKtExternalSyntheticLambda2(
        input, controlHeight, canTakeTicket, fontCap, managerState, keyboard, onInput, !rightToLeft, 1,
    )
    val fields = DiningQueueTakePanelLambda4(
        !portrait,
        spacing,
        { fieldModifier -> guestsField(fieldModifier) },
        { fieldModifier -> phoneField(fieldModifier) },
        spacing,
        state,
        group,
        conflictText,
        eligibleDeskCount,
        guests,
    )
    val keypad = DiningQueueTakePanelLambda5(canTakeTicket, roomy, rightToLeft, managerState, input, onInput)
    val layout = DiningQueueTakePanelKtLambda7(
        portrait,
        maxWidth > maxHeight,
        !rightToLeft,
        padding,
        spacing,
        controlHeight,
        spacing,
        { fieldModifier -> fields(fieldModifier) },
        rightToLeft,
        { keypadModifier, keySize, keyGap -> keypad(keypadModifier, keySize, keyGap) },
        minTouchInset,
    )
    val scope = this
    Column(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(spacing)) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            layout.invoke(scope)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing),
        ) {
            if (!rightToLeft) {
                QueuePrintOption(input.print, canTakeTicket, rightToLeft) { onInput(input.copy(print = it)) }
            }
            DiningQueueButton(
                label = stringResource(R.string.queue_taken),
                onClick = {
                    manager.clearFocus()
                    keyboard?.hide()
                    onTake()
                },
                modifier = Modifier.weight(1f).testTag("dining-queue-take"),
                style = PickupButtonStyle.PRIMARY,
                enabled = canSearchMember,
                height = controlHeight,
            )
        }
    }
}

/** The keypad's area: key height and gap from the area's height (DiningQueueTakePanelKtExternalSyntheticLambda10). */
private fun diningQueueSpaceContent(
    rightToLeft: Boolean,
    roomy: Boolean,
    minTouchInset: Dp,
    content: @Composable (Modifier, Dp, Dp) -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit {
    val space = DiningQueueTakePanelKtExternalSyntheticLambda10(rightToLeft, roomy, minTouchInset, content)
    return { space(this) }
}

/** A number field's frame: icon, placeholder and the text field (DiningQueueTakePanelKtExternalSyntheticLambda20). */
private fun diningQueueNumberContent(
    optional: Int?,
    rightToLeft: Boolean,
    minHeight: Dp,
    placeholder: Int,
    value: String,
    supportingText: String,
    fontSize: TextUnit,
): @Composable (@Composable () -> Unit) -> Unit {
    val frame = DiningQueueTakePanelKtExternalSyntheticLambda20(optional, rightToLeft, minHeight, placeholder, value, supportingText, fontSize)
    return { inner -> frame(inner) }
}

/** One keypad cell (DiningQueueTakePanelLambda22). */
private fun diningQueueKeypadContent(
    buttonSize: Dp,
    keyShape: RoundedCornerShape,
    enabled: Boolean,
    onInput: (String) -> Unit,
    clearDescription: String,
    bodyTextSize: TextUnit,
): @Composable (String, Modifier) -> Unit {
    val cell = DiningQueueTakePanelLambda22(buttonSize.value, keyShape, enabled, onInput, clearDescription, bodyTextSize)
    return { key, cellModifier -> cell(key, cellModifier) }
}
