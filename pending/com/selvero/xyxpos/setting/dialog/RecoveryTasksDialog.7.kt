package com.selvero.xyxpos.setting.dialog

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

// Master switch password dialog; the switch is gated behind an authorized operation.
// All dialog states are reset whenever the device serial number changes.
@Composable
fun SettingMasterSwitchPasswordDialog(
    state: SettingShopDeviceUiState,
    onDismiss: () -> Unit,
    onSwitched: () -> Unit,
) {
    val sn = state.sn
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on sn, so every dialog flag below starts over for a different device.
    val showPasswordDialog = remember(sn) { mutableStateOf(false) }
    val authorizedOperation = rememberAuthorizedOperation(
        permission = "pos_settings_devices",
        subjectKey = sn,
    )
    val showMasterAccountDialog = remember(sn) { mutableStateOf(false) }
    val isSwitching = remember(sn) { mutableStateOf(false) }
    val pendingPassword = remember(sn) { mutableStateOf(false) }
    CoreAuthorizedOperationContent(
        operation = authorizedOperation,
    ) {
        coreHttpEnvConfigDialogContent(
            state = state, onDismissRequest = onDismiss, showPasswordDialog = showPasswordDialog, authorizedOperation = authorizedOperation, isSwitching = isSwitching, showMasterAccountDialog = showMasterAccountDialog, pendingPassword = pendingPassword, scope = scope, onSwitched = onSwitched, context = context
        )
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
    // Not keyed on status, so the flag survives the status changes a retry causes.
    val isRetrying = remember { mutableStateOf(false) }
    val statusLabelRes = when (status) {
        StoreConfigurationSyncStatus.WAITING -> {
            R.string.setting_store_sync_waiting
        }
        StoreConfigurationSyncStatus.RUNNING -> {
            R.string.setting_store_sync_running
        }
        StoreConfigurationSyncStatus.COMPLETED -> {
            R.string.setting_store_sync_completed
        }
        StoreConfigurationSyncStatus.FAILED -> {
            R.string.setting_store_sync_step_failed
        }
        StoreConfigurationSyncStatus.TIMED_OUT -> {
            R.string.setting_store_sync_result_timeout
        }
        StoreConfigurationSyncStatus.SKIPPED -> {
            R.string.setting_store_sync_not_applicable
        }
    }
    val badgeStyle = when (status) {
        // The text colour sits 34% of the way from primary toward onSurface.
        StoreConfigurationSyncStatus.COMPLETED -> Pair(versionColors.primary.copy(alpha = 0.12f), lerp(versionColors.primary, versionColors.onSurface, 0.34f))
        StoreConfigurationSyncStatus.RUNNING -> Pair(versionColors.primary.copy(alpha = 0.12f), Color(0xFF9A3412))
        StoreConfigurationSyncStatus.FAILED, StoreConfigurationSyncStatus.TIMED_OUT -> Pair(
            versionColors.errorContainer, versionColors.onErrorContainer
        )
        StoreConfigurationSyncStatus.WAITING, StoreConfigurationSyncStatus.SKIPPED -> Pair(
            versionColors.surfaceContainerHigh, versionColors.onSurfaceVariant
        )
    }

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
        // The button stays shown while retrying, even after the status moves to WAITING or
        // RUNNING, so the spinning icon keeps running until the loop ends.
        if (isFailed || isTimedOut || isRetrying.value) {
            val retryAnimationPlaying = stringResource(R.string.core_common_retry)
            // This sits inside the conditional block, so the progress resets whenever the retry
            // button leaves composition.
            val retryProgress = remember { Animatable(0.0f) }
            if (isRetrying.value) {
                // The long-lived effect reads the latest status through this holder; a plain
                // captured value would stay frozen at the status from when the effect started.
                val isSyncInProgress = rememberUpdatedState(
                    status == StoreConfigurationSyncStatus.WAITING || status == StoreConfigurationSyncStatus.RUNNING
                )
                // Keyed on Unit, this effect starts when retrying begins and is dropped from
                // composition once isRetrying clears. Each loop turn is one full spin, and the
                // loop always runs at least one turn, even if the status is already failed again.
                CoreLaunchedEffect(Unit) {
                    // Keep spinning the retry icon while the step is still waiting or running.
                    do {
                        // Each turn restarts from 0, so rotation runs 0 to 360 degrees again; 1.0
                        // maps to 360, which looks the same as 0, so the restart shows no jump.
                        retryProgress.snapTo(0f)
                        retryProgress.animateTo(1f)
                    } while (isSyncInProgress.value)
                    // Ending the retry either re-enables the button (still failed or timed out) or
                    // removes it (completed or skipped).
                    isRetrying.value = false
                }
            }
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
