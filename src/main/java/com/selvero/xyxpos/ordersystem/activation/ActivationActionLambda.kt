/*
 * Bundles several no-argument activation actions into one function object, where classId picks the
 * branch that runs on invoke. The branches open device assignment, dismiss the network dialog,
 * open Wi-Fi settings, retry status polling, or route to a settings screen.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.os.Bundle
import android.provider.Settings

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.selvero.xyxpos.core.device.isSelfService
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.router.JumpCenter

private class ActivationActionLambda(
    private val activity: ActivationActivity,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Values 0 to 3 map to fixed actions, and every other value, negative ones included, falls
        // through to the settings route.
        when (classId) {
            0 -> {
                activity.openDeviceAssignmentActivity()
            }

            1 -> {
                activity.networkDialogDismissed = true
            }

            2 -> {
                // The dialog is marked dismissed only when openSystemSettings returns true, so a
                // failed launch leaves it showing.
                if (activity.openSystemSettings(Settings.ACTION_WIFI_SETTINGS)) {
                    activity.networkDialogDismissed = true
                }
            }

            3 -> {
                // A retry starts only when no check is running and the screen is in FETCH_FAILED;
                // polling is launched in the activity's lifecycle scope, so it ends with the
                // activity.
                if (!activity.uiState.checking && activity.uiState.mode == ActivationUiMode.FETCH_FAILED) {
                    activity.lifecycleScope.launch {
                        activity.startActivationStatusPolling()
                    }
                }
            }

            else -> {
                // With a fixed device purpose, Wi-Fi settings open in place of any app settings
                // screen; otherwise self-service devices get the self_setting route and other
                // devices the general setting route.
                if (fixedAppDevicePurpose != null) {
                    activity.openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
                } else {
                    JumpCenter.jump(
                        activity,
                        if (isSelfService()) {
                            JumpCenter.buildUri("pos", "self_setting", "/self_setting")
                        } else {
                            JumpCenter.settingActivityUri(null)
                        },
                        Bundle().apply {
                            putBoolean(
                                "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER",
                                true,
                            )
                        },
                    )
                }
            }
        }
    }
}
