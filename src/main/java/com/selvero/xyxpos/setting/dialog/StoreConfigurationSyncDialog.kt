/*
 * Shows a recovery dialog that lists store configuration sync steps with their statuses and a
 * summary of how many applicable steps have succeeded. StoreConfigurationSyncDialog builds the
 * rows: first a null-task row for customer sources, then each manual store task. It looks up each
 * row's status in state.items, counts the rows, and hands everything to
 * StoreConfigurationSyncContent inside a CoreFormDialog. Each row is drawn by
 * StoreConfigurationSyncCard, which offers a retry button for failed or timed-out steps and keeps
 * its icon spinning until the retried step stops waiting or running. Retries go back to the caller
 * with their task; the only state kept here is each card's retrying flag.
 */
@file:JvmMultifileClass
@file:JvmName("RecoveryTasksDialogKt")

package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.setValue
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.dialog.colors
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState

@Composable
fun StoreConfigurationSyncDialog(
    state: StoreConfigurationSyncUiState,
    onDismiss: () -> Unit,
    onRetry: (RealDataSyncTask) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The leading null stands for the customer-source row, which has no RealDataSyncTask of its
    // own.
    val configurationTasks = listOf<RealDataSyncTask?>(null) + RealDataSyncTask.manualStoreTasks
    // Map.getValue throws when a key is missing, unless the map supplies a default, so state.items
    // must hold an entry for null and for each manual store task.
    val taskStatuses = configurationTasks.map { task ->
        task to state.items.getValue(task)
    }
    // Not-applicable steps are left out of the total. For example, six rows with one not
    // applicable and four succeeded give a summary of 4 and 5.
    val applicableTasks = taskStatuses.count { (_, status) ->
        status != StoreConfigurationSyncStatus.NOT_APPLICABLE
    }
    val succeededTasks = taskStatuses.count { (_, status) ->
        status == StoreConfigurationSyncStatus.SUCCEEDED
    }
    // The grid uses one column in a portrait window and three otherwise.
    val columns = if (isPortraitWindow()) 1 else 3

    // onDismiss serves both the dialog's own dismiss request and the two close controls in the
    // content.
    CoreFormDialog(onDismissRequest = onDismiss, widthDp = 1_120f) {
        StoreConfigurationSyncContent(
            onDismiss = onDismiss,
            colors = colors,
            columns = columns,
            taskStatuses = taskStatuses,
            onRetry = onRetry,
            succeededTasks = succeededTasks,
            applicableTasks = applicableTasks,
        )
    }
}

@Composable
private fun StoreConfigurationSyncContent(
    onDismiss: () -> Unit,
    colors: ColorScheme,
    columns: Int,
    taskStatuses: List<Pair<RealDataSyncTask?, StoreConfigurationSyncStatus>>,
    onRetry: (RealDataSyncTask) -> Unit,
    succeededTasks: Int,
    applicableTasks: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(20)),
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.store_configuration_recovery_title),
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                fontSize = ssp(22),
                fontWeight = FontWeight.ExtraBold,
            )
            // The close icon is 32 sdp, set in a 48 sdp clickable box so the touch target is
            // larger than the icon.
            Box(
                modifier = Modifier
                    .size(sdp(48))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.dialog_close),
                    tint = colors.onSurfaceVariant,
                    modifier = Modifier.size(sdp(32)),
                )
            }
        }
        // The format arguments are ordered succeeded first, then applicable.
        Text(
            text = stringResource(
                R.string.store_configuration_recovery_summary,
                succeededTasks,
                applicableTasks,
            ),
            color = colors.onSurfaceVariant,
            fontSize = ssp(15),
        )
        // Height is capped at 460 sdp; any rows beyond that scroll inside the grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.heightIn(max = sdp(460)),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        ) {
            // Keys must be unique per row: a task name, or the fixed "customer_sources" for the
            // null row. Stable keys keep each card's remembered retry state attached to its task
            // if the list changes.
            items(taskStatuses, key = { it.first?.name ?: "customer_sources" }) { (task, status) ->
                val taskName = task?.name ?: "customer_sources"
                // The label is the task's name as it is, not a string resource.
                StoreConfigurationSyncCard(
                    label = taskName,
                    status = status,
                    // The customer-source row (null task) has nothing to retry.
                    onRetry = { task?.let(onRetry) },
                )
            }
        }
        // The close button is aligned to the right edge.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Fixed light colours are used here rather than the theme's.
            TableDisplayAreaDialogButton(
                text = stringResource(R.string.dialog_close),
                backgroundColor = Color(0xFFF6F7F9),
                textColor = Color(0xFF1E1E1E),
                onClick = onDismiss,
            )
        }
    }
}

// Card showing the status of one store configuration sync step, with a retry button
// for failed or timed out steps.
@Composable
fun StoreConfigurationSyncCard(
    label: String,
    status: StoreConfigurationSyncStatus,
    onRetry: () -> Unit,
) {
    val versionColors = MaterialTheme.colorScheme
    val isFailed = status == StoreConfigurationSyncStatus.FAILED
    val isTimedOut = status == StoreConfigurationSyncStatus.TIMED_OUT
    // This flag survives recomposition but not the card leaving composition. It is set on click
    // and cleared when the spin loop ends.
    val isRetrying = remember { mutableStateOf(false) }
    // The when is exhaustive, so adding a status needs a branch here and in badgeStyle.
    val statusLabelRes = when (status) {
        StoreConfigurationSyncStatus.WAITING -> {
            R.string.setting_store_sync_waiting
        }
        StoreConfigurationSyncStatus.RUNNING -> {
            R.string.setting_store_sync_running
        }
        StoreConfigurationSyncStatus.SUCCEEDED -> {
            R.string.setting_store_sync_completed
        }
        StoreConfigurationSyncStatus.FAILED -> {
            R.string.setting_store_sync_step_failed
        }
        StoreConfigurationSyncStatus.TIMED_OUT -> {
            R.string.setting_store_sync_result_timeout
        }
        StoreConfigurationSyncStatus.NOT_APPLICABLE -> {
            R.string.setting_store_sync_not_applicable
        }
    }
    // first is the badge background and second is its text colour. SUCCEEDED text is primary
    // blended 34% toward onSurface; RUNNING text uses a fixed colour outside the theme.
    val badgeStyle = when (status) {
        StoreConfigurationSyncStatus.SUCCEEDED -> Pair(versionColors.primary.copy(alpha = 0.12f), lerp(versionColors.primary, versionColors.onSurface, 0.34f))
        StoreConfigurationSyncStatus.RUNNING -> Pair(versionColors.primary.copy(alpha = 0.12f), Color(0xFF9A3412))
        StoreConfigurationSyncStatus.FAILED, StoreConfigurationSyncStatus.TIMED_OUT -> Pair(
            versionColors.errorContainer, versionColors.onErrorContainer
        )
        StoreConfigurationSyncStatus.WAITING, StoreConfigurationSyncStatus.NOT_APPLICABLE -> Pair(
            versionColors.surfaceContainerHigh, versionColors.onSurfaceVariant
        )
    }

    // Failed and timed-out cards get an error border at 23% alpha; all other cards use
    // outlineVariant.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(124))
            .background(
                versionColors.surfaceContainerLowest, RoundedCornerShape(sdp(16))
            )
            .border(
                sdp(1), if (isFailed || isTimedOut) versionColors.error.copy(alpha = 0.23f) else versionColors.outlineVariant, RoundedCornerShape(sdp(16))
            )
            .padding(start = sdp(18), top = sdp(8), end = sdp(6), bottom = sdp(8)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(10)),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label, color = versionColors.onSurface, fontSize = ssp(20), fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(statusLabelRes),
                modifier = Modifier
                    .background(
                        badgeStyle.first, RoundedCornerShape(sdp(12))
                    )
                    .padding(
                        horizontal = sdp(9), vertical = sdp(4)
                    ),
                color = badgeStyle.second,
                fontSize = ssp(16),
            )
        }
        // The button stays visible while retrying, even after the status has left FAILED or
        // TIMED_OUT, so the spin can finish on screen.
        if (isFailed || isTimedOut || isRetrying.value) {
            val retryAnimationPlaying = stringResource(R.string.core_common_retry)
            // Remembered inside this branch, so the rotation restarts from zero each time the
            // button reappears.
            val retryProgress = remember { Animatable(0.0f) }
            if (isRetrying.value) {
                // rememberUpdatedState lets the running loop read the latest status without
                // restarting the effect.
                val isSyncInProgress = rememberUpdatedState(
                    status == StoreConfigurationSyncStatus.WAITING || status == StoreConfigurationSyncStatus.RUNNING
                )
                // Runs while this branch is composed, that is, while isRetrying is true. The
                // do-while gives at least one full turn. Example: a FAILED step is retried and
                // turns RUNNING during the first turn, so it keeps spinning. When a turn ends with
                // the status SUCCEEDED or FAILED, the loop stops.
                CoreLaunchedEffect(Unit) {
                    // Keep spinning the retry icon while the step is still waiting or running.
                    do {
                        retryProgress.snapTo(0f)
                        retryProgress.animateTo(1f)
                    } while (isSyncInProgress.value)
                    // Clearing the flag removes this effect. The button then hides, or re-enables
                    // if the step is still failed or timed out.
                    isRetrying.value = false
                }
            }
            // The flag is set before onRetry so the button disables within the same click.
            IconButton(
                onClick = {
                    isRetrying.value = true
                    onRetry()
                },
                modifier = Modifier
                    .size(sdpAtLeast(48f, 56))
                    .semantics { contentDescription = retryAnimationPlaying }
                ,
                enabled = (isFailed || isTimedOut) && !isRetrying.value,
            ) {
                // No description on the icon; the button's semantics already carry the retry
                // label.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = null,
                    modifier = Modifier.rotate(retryProgress.value * 360f),
                    tint = versionColors.primary,
                )
            }
        }
    }
}
