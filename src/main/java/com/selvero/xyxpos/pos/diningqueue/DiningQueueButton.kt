package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.ordersystem.advertisement.R
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle

/** A button of the dining-queue pages: a pickup-style button of a fixed [height]. */
@Composable
fun DiningQueueButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PickupButtonStyle = PickupButtonStyle.OUTLINE,
    enabled: Boolean = true,
    height: Dp = 88.dp,
) {
    PickupButton(
        text = label,
        onClick = onClick,
        modifier = modifier,
        style = style,
        enabled = enabled,
        minHeight = height.value,
        fixedHeight = true,
    )
}

/**
 * A tab of the queue page's top bar: [title] in white, bold and underlined while [selected]; a tab
 * without [onClick] (the self-service tab) only shows.
 */
@Composable
fun QueueTab(title: String, selected: Boolean, onClick: (() -> Unit)?) {
    Column(
        modifier = if (onClick != null) Modifier.clickable(enabled = !selected, onClick = onClick) else Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = sdp(12), vertical = sdp(8)),
            color = if (selected) Color.White else Color.White.copy(alpha = 0.6f),
            fontSize = ssp(24),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        Box(
            Modifier
                .width(sdp(40))
                .height(sdp(3))
                .background(if (selected) PickupOrange else Color.Transparent)
        )
    }
}

/**
 * The queue's management menu: self service, reset, and stop (while the queue accepts) or start.
 * [DiningQueueManagementMenuLambda] decides which entries show: none while busy or not writable,
 * self service only where [allowSelfService]. Reset and stop ask for confirmation through
 * [onPrompt]; start and self service run at once.
 */
@Composable
fun DiningQueueManagementMenu(
    state: DiningQueuePageState,
    onPrompt: (DiningQueuePrompt) -> Unit,
    onStart: () -> Unit,
    onSelfService: () -> Unit,
    modifier: Modifier = Modifier,
    allowSelfService: Boolean = true,
) {
    val expanded = remember { mutableStateOf(false) }
    val visible = DiningQueueManagementMenuLambda(!state.busy && state.writable, allowSelfService)
    val selfLabel = stringResource(R.string.queue_self_service)
    val resetLabel = stringResource(R.string.queue_reset)
    val nextRes = if (state.snapshot.accepting) R.string.queue_stop else R.string.queue_start
    val nextLabel = stringResource(nextRes)
    val entries = listOf(R.string.queue_self_service, R.string.queue_reset, nextRes)
        .filter { visible.invoke(it) as Boolean }
    Box(modifier) {
        DiningQueueButton(
            label = stringResource(R.string.pickup_more),
            onClick = { expanded.value = true },
            modifier = Modifier.fillMaxWidth().testTag("dining-queue-menu"),
            enabled = entries.isNotEmpty(),
        )
        if (expanded.value) {
            AlertDialog(
                onDismissRequest = { expanded.value = false },
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = { expanded.value = false }) { Text(stringResource(R.string.core_common_cancel)) }
                },
                title = { Text(stringResource(R.string.pickup_more)) },
                text = {
                    Column {
                        entries.forEach { labelRes ->
                            TextButton(
                                onClick = {
                                    // The menu collapses before dispatch.
                                    expanded.value = false
                                    when (labelRes) {
                                        R.string.queue_self_service -> onSelfService()
                                        R.string.queue_reset -> onPrompt(DiningQueuePrompt.Reset)
                                        R.string.queue_stop -> onPrompt(DiningQueuePrompt.Stop)
                                        R.string.queue_start -> onStart()
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    when (labelRes) {
                                        R.string.queue_self_service -> selfLabel
                                        R.string.queue_reset -> resetLabel
                                        else -> nextLabel
                                    },
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}

/**
 * A queue terminal's way back from customer mode: holding this top-bar area (a long press) asks
 * for the staff-mode confirmation; a plain tap does nothing.
 */
@Composable
internal fun DiningQueueStaffModeHoldArea(onHold: () -> Unit, modifier: Modifier = Modifier) {
    val label = stringResource(R.string.dining_queue_exit_self_service)
    Box(
        modifier
            .size(sdp(120), sdp(64))
            .semantics { contentDescription = label }
            .combinedClickable(
                interactionSource = null,
                indication = null,
                onClick = {},
                onLongClick = onHold,
            ),
    )
}

/**
 * The shape of the queue's controls (the list launcher, the list dialog's tab strip, the roomy
 * keypad keys): rounded corners, larger where [roomy].
 */
@Composable
internal fun diningQueueControlShape(roomy: Boolean): RoundedCornerShape =
    RoundedCornerShape(if (roomy) sdpAtLeast(8f, 24) else sdpAtLeast(6f, 16))

/**
 * The queue list in a dialog: the queue and history tabs ([showQueue] selects history), a close
 * button and the list [content].
 */
@Composable
fun DiningQueueListDialog(
    showQueue: Boolean,
    onTabSelected: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    DiningQueueListDialogLambda(0, onDismiss, content, showQueue, onTabSelected)()
}
