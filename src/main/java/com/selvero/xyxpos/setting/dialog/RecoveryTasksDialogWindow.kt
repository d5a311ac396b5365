/*
 * Draws the recovery-task window and connects it to the order report queue. RecoveryTasksDialog
 * collects the queue's pending order numbers, turns them into row states that carry each order's
 * last error, and sends every button through one guard that allows a single running operation. The
 * window functions only render that state and forward clicks. The running operation is the shared
 * switch: while it is set, the scrim cannot dismiss, every row button is disabled, and only the
 * bottom button that matches it stays enabled with a processing label. This file shares the
 * RecoveryTasksDialogKt JVM facade with the background dialog file.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import com.selvero.xyxpos.core.ui.dialog.CoreActionIconButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogDivider
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// The recovery-task window of the first commit's RecoveryTasksDialog.kt (rows with delete and retry,
// delete all and retry all), split out of RecoveryTasksDialogVariants.kt; same JVM facade.
@Composable
private fun RecoveryTaskActionButton(
    text: String,
    enabled: Boolean,
    isPrimary: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Colour is picked in priority order: a disabled button is grey whatever isPrimary says, only
    // an enabled primary button is red, and every other enabled button is orange.
    val buttonColor = if (!enabled) {
        Color(0xFFB8BBC0)
    } else if (isPrimary) {
        Color(0xFFD92D20)
    } else {
        Color(0xFFFF5C00)
    }
    // Width is held between sdp(112) and sdp(148) whatever the label, and the minimum height comes
    // from sdpAtLeast with 44.dp and 54. Because clickable takes enabled, a disabled button both
    // turns grey and ignores taps.
    Box(
        modifier = modifier
            .widthIn(min = sdp(112), max = sdp(148))
            .heightIn(min = sdpAtLeast(44.dp, 54))
            .background(buttonColor, RoundedCornerShape(sdp(6)))
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = sdp(12), vertical = sdp(8)),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontSize = ssp(20),
            fontWeight = FontWeight.SemiBold
        )
    }
}
/**
 * One queued task: the title and subtitle on the left, with the last error below them when it is
 * not blank, then the delete and retry buttons. Both buttons share actionEnabled, so the caller
 * always disables them together. The busy flags only swap each label to the processing text.
 * onDelete and onRetry take no id, so the caller must bind the row's id into them.
 */
@Composable
internal fun RecoveryTaskRow(
    row: RecoveryTaskRowUiState,
    isRetryBusy: Boolean,
    isDeleteBusy: Boolean,
    actionEnabled: Boolean,
    onDelete: () -> Unit,
    onRetry: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(6)))
            .padding(horizontal = sdp(18), vertical = sdp(14)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(4))
        ) {
            Text(
                text = row.title,
                color = Color(0xFF232428),
                fontSize = ssp(20),
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = row.subtitle,
                color = Color(0xFF71747A),
                fontSize = ssp(16)
            )
            // A blank error leaves out the third line entirely, so rows with no recorded failure
            // are shorter. Error text is cut to two lines.
            if (row.errorText.isNotBlank()) {
                Text(
                    text = row.errorText,
                    color = Color(0xFFC24132),
                    fontSize = ssp(16),
                    maxLines = 2
                )
            }
        }
        // Delete is the primary button, so it is red when enabled.
        RecoveryTaskActionButton(
            text = stringResource(
                if (isDeleteBusy) {
                    R.string.core_common_processing
                } else {
                    R.string.setting_delete
                }
            ),
            enabled = actionEnabled,
            onClick = onDelete,
            isPrimary = true
        )
        RecoveryTaskActionButton(
            text = stringResource(
                if (isRetryBusy) {
                    R.string.core_common_processing
                } else {
                    R.string.setting_retry
                }
            ),
            enabled = actionEnabled,
            onClick = onRetry,
            isPrimary = false
        )
    }
}
/**
 * Public entry point. Callbacks receive the row id (the order number) for per-order actions. runningOperation drives
 * every busy and disabled state; isRunning is only passed through.
 */
@Composable
fun RecoveryTasksDialogContent(
    orderRows: List<RecoveryTaskRowUiState>,
    isRunning: Boolean,
    runningOperation: RecoveryTaskRunningOperation?,
    onDismiss: () -> Unit,
    onRetryOrder: (String) -> Unit,
    onRetryAll: () -> Unit,
    onClearAll: () -> Unit,
    onDeleteOrder: (String) -> Unit,
    titleRes: Int = R.string.setting_recovery,
    subtitle: String = "",
    dismissible: Boolean = true
) {
    // The value passed here uses the same portrait and landscape numbers as the modal width chosen
    // in the window content below.
    CoreDialogContentScope(
        if (LocalComposeWindowMetrics.current.isPortrait()) 760f else 1040f
    ) {
        RecoveryTasksDialogContentWindowContent(
            orderRows = orderRows,
            isRunning = isRunning,
            runningOperation = runningOperation,
            onDismiss = onDismiss,
            onRetryOrder = onRetryOrder,
            onRetryAll = onRetryAll,
            onClearAll = onClearAll,
            onDeleteOrder = onDeleteOrder,
            titleRes = titleRes,
            subtitle = subtitle,
            dismissible = dismissible
        )
    }
}

@Composable
private fun RecoveryTasksDialogContentWindowContent(
    orderRows: List<RecoveryTaskRowUiState>,
    isRunning: Boolean,
    runningOperation: RecoveryTaskRunningOperation?,
    onDismiss: () -> Unit,
    onRetryOrder: (String) -> Unit,
    onRetryAll: () -> Unit,
    onClearAll: () -> Unit,
    onDeleteOrder: (String) -> Unit,
    titleRes: Int,
    subtitle: String,
    dismissible: Boolean
) {
    // Any non-null running operation makes the whole window busy. The individual buttons then
    // check the operation's type to decide which one shows progress.
    val isDialogBusy = runningOperation != null
    val metrics = LocalComposeWindowMetrics.current
    // The preferred height depends on orientation. It is a var because the clamp below may lower
    // it.
    var modalHeight = if (metrics.isPortrait()) {
        sdp(1000)
    } else {
        sdp(740)
    }
    val verticalInset = sdp(64)
    val availableHeight = metrics.availableHeight
    // Keep the modal within the known window height, leaving the inset free.
    if (availableHeight > 0.dp) {
        // Example: if the window reports 900.dp and the inset resolves to 64.dp, the cap is
        // 836.dp, and a taller modal is reduced to that. coerceAtLeast(1.dp) keeps the height
        // positive when the inset is larger than the window. A non-positive availableHeight skips
        // the clamp, and the preferred height is used as is.
        val maxAvailableHeight = (availableHeight - verticalInset.coerceAtLeast(0.dp)).coerceAtLeast(1.dp)
        modalHeight = modalHeight.coerceAtMost(maxAvailableHeight)
    }
    // The translucent scrim dismisses on tap only while no operation is running.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x80221D1F))
            .clickable(
                enabled = !isDialogBusy,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.Center
    ) {
        val modalWidth = if (metrics.isPortrait()) {
            sdp(760)
        } else {
            sdp(1040)
        }

        Surface(
            modifier = Modifier
                .width(modalWidth)
                .height(modalHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(sdp(8)),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdp(72))
                        .background(Color(0xFF106EE0))
                        .padding(horizontal = sdp(20), vertical = sdp(14)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(titleRes),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = ssp(26),
                        fontWeight = FontWeight.SemiBold
                    )
                    // The close icon is drawn only for dismissible dialogs.
                    if (dismissible) {
                        CoreActionIconButton(
                            imageVector = Icons.Filled.Close,
                            contentDescription = stringResource(R.string.core_common_cancel),
                            onClick = onDismiss,
                            modifier = Modifier
                                .clip(RoundedCornerShape(sdp(4)))
                                .width(sdp(40))
                                .height(sdp(40)),
                            containerColor = Color(0x26000000),
                            contentColor = Color.White,
                            iconSize = sdp(22)
                        )
                    }
                }
                // The subtitle banner appears only for non-blank text and is limited to two lines.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFF7E6))
                            .padding(horizontal = sdp(20), vertical = sdp(12)),
                        color = Color(0xFFB45309),
                        fontSize = ssp(16),
                        maxLines = 2
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(52))
                        .padding(start = sdp(14), end = sdp(18), top = sdp(8)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The blank sdp(28) text and the sdp(100) spacer at the end pad the header
                    // around the two equal-weight column labels.
                    Text(
                        text = "",
                        modifier = Modifier.width(sdp(28))
                    )
                    Text(
                        text = stringResource(R.string.setting_order_number),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1F315E),
                        fontSize = ssp(18),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.setting_task),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1F315E),
                        fontSize = ssp(18),
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(sdp(100)))
                }

                CoreDialogDivider()

                // The row list takes the remaining height through weight(1f) and scrolls inside
                // it, so the footer stays on screen. It is a plain Column, so every row is
                // composed even when it is off screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = sdp(14), vertical = sdp(8))
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(sdp(8))
                ) {
                    // A row is marked busy only when the running operation targets its id.
                    // Example: with RetryOrder("A100") running, row A100 shows the processing text
                    // on its retry button, while every row, A100 included, has both buttons
                    // disabled.
                    orderRows.forEach { row ->
                        val isOrderDeleting =
                            runningOperation is RecoveryTaskRunningOperation.DeleteOrder &&
                                runningOperation.orderNo == row.id
                        val isOrderRetrying =
                            runningOperation is RecoveryTaskRunningOperation.RetryOrder &&
                                runningOperation.orderNo == row.id
                        RecoveryTaskRow(
                            row = row,
                            isRetryBusy = isOrderRetrying,
                            isDeleteBusy = isOrderDeleting,
                            actionEnabled = !isDialogBusy,
                            onDelete = { onDeleteOrder(row.id) },
                            onRetry = { onRetryOrder(row.id) }
                        )
                    }
                }

                CoreDialogDivider()

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sdp(20), vertical = sdp(16)),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each footer button stays enabled while its own operation runs, so it keeps
                    // its colour and shows the processing label. A second click then reaches
                    // RecoveryTasksDialog's operate, which drops it because an operation is
                    // already running. When the other bulk operation or a row operation runs, this
                    // button turns grey.
                    RecoveryTaskActionButton(
                        text = stringResource(
                            if (runningOperation is RecoveryTaskRunningOperation.ClearAll) {
                                R.string.core_common_processing
                            } else {
                                R.string.setting_delete_all
                            }
                        ),
                        enabled = !isDialogBusy || runningOperation is RecoveryTaskRunningOperation.ClearAll,
                        onClick = onClearAll,
                        isPrimary = true
                    )
                    RecoveryTaskActionButton(
                        text = stringResource(
                            if (runningOperation is RecoveryTaskRunningOperation.RetryAll) {
                                R.string.core_common_processing
                            } else {
                                R.string.setting_retry_all
                            }
                        ),
                        enabled = !isDialogBusy || runningOperation is RecoveryTaskRunningOperation.RetryAll,
                        onClick = onRetryAll,
                        isPrimary = false
                    )
                }
            }
        }
    }
}

/**
 * The settings page's recovery tasks: the order reports still waiting for the backend
 * ([OrderReportQueue]) with their last error. Retry sends the report again (retry all: every one),
 * delete drops it from the queue; one operation runs at a time and a failure is shown.
 */
@Composable
fun RecoveryTasksDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // pendingTasks is the queue's list of order numbers. Collecting it with the lifecycle stops
    // updates while the screen is below the started state.
    val pendingTasks by OrderReportQueue.pendingTasks.collectAsStateWithLifecycle()
    // Rows are kept in their own state because building them reads each order's last error on the
    // IO dispatcher.
    var rows by remember { mutableStateOf(emptyList<RecoveryTaskRowUiState>()) }
    var runningOperation by remember { mutableStateOf<RecoveryTaskRunningOperation?>(null) }
    // Keyed on Unit, so it runs once per entry into composition and asks the queue to refresh its
    // pending list on the IO dispatcher.
    CoreLaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { OrderReportQueue.refreshPendingTasks() }
    }
    // Rebuilt whenever pendingTasks changes. Each order number becomes both the id and the title,
    // with the same sync subtitle and the queue's last error for that order. An empty list gives
    // no rows.
    CoreLaunchedEffect(pendingTasks) {
        rows = withContext(Dispatchers.IO) {
            pendingTasks.map { orderNo ->
                RecoveryTaskRowUiState(
                    id = orderNo,
                    title = orderNo,
                    subtitle = context.getString(R.string.setting_order_sync),
                    errorText = OrderReportQueue.lastError(orderNo),
                )
            }
        }
    }

    // Single-flight guard for every button: a call made while an operation is set returns at once,
    // so double taps and a second action are dropped. The operation is set before launching, which
    // disables the buttons on the next frame. It is cleared after the work completes, whether the
    // work succeeded or failed.
    fun operate(operation: RecoveryTaskRunningOperation, work: () -> Unit) {
        if (runningOperation != null) return
        runningOperation = operation
        scope.launchIsolated {
            try {
                // The queue work runs on the IO dispatcher, and any exception it throws comes back
                // here.
                withContext(Dispatchers.IO) { work() }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it never appears as an error notice.
                throw e
            } catch (e: Exception) {
                // A failure is shown with its message, or with the exception class's simple name
                // when the message is null.
                CoreProminentNoticeManager.showError(e.message ?: e.javaClass.simpleName)
            }
            runningOperation = null
        }
    }

    // Retrying one order passes its number to processPending, and retry all calls it with no
    // argument. Clear all removes the ids of the rows present when the work runs, and delete
    // removes a one-element list.
    RecoveryTasksDialogContent(
        orderRows = rows,
        isRunning = runningOperation != null,
        runningOperation = runningOperation,
        onDismiss = onDismiss,
        onRetryOrder = { orderNo ->
            operate(RecoveryTaskRunningOperation.RetryOrder(orderNo)) { OrderReportQueue.processPending(orderNo) }
        },
        onRetryAll = { operate(RecoveryTaskRunningOperation.RetryAll) { OrderReportQueue.processPending() } },
        onClearAll = { operate(RecoveryTaskRunningOperation.ClearAll) { OrderReportQueue.remove(rows.map { it.id }) } },
        onDeleteOrder = { orderNo ->
            operate(RecoveryTaskRunningOperation.DeleteOrder(orderNo)) { OrderReportQueue.remove(listOf(orderNo)) }
        },
    )
}
