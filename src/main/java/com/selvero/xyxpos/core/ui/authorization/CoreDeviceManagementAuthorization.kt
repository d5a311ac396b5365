package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption

/**
 * Device management (switching a device's type) under the device-settings permission: the
 * host's dispatcher decides, with the short password when [passwordEnabled]. Approval runs
 * [onConfirm]; a rejection, or no host to ask, runs [onCancel].
 */
@Composable
internal fun CoreDeviceManagementAuthorization(
    passwordEnabled: Boolean,
    target: Pair<String, CoreDevicePurposeOption>,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val dispatcher = LocalCoreAuthorizedActionDispatcher.current
    val latestCancel by rememberUpdatedState(onCancel)
    val latestConfirm by rememberUpdatedState(onConfirm)
    // Keyed on the target, so another device or option asks again.
    LaunchedEffect(dispatcher, target, passwordEnabled) {
        val activeDispatcher = dispatcher
        if (activeDispatcher == null) {
            latestCancel()
            return@LaunchedEffect
        }
        activeDispatcher.run(
            code = "pos_settings_devices",
            requirePassword = passwordEnabled,
            onClose = { latestCancel() },
        ) {
            latestConfirm()
        }
    }
}
