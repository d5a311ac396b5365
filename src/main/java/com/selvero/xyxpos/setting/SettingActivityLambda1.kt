/*
 * Runs one fixed action on a SettingActivity, chosen by classId: most branches close a dialog by
 * clearing a flag or target, show a toast, reload the shop device page or leave the screen. The
 * activity's fields are the shared state that every branch reads or writes. The printer branches
 * check printerOperationRunning first, so no new delete or save starts while that flag is set. Any
 * unlisted id clears the master-switch target and, if returnAfterLocalMasterSwitch is set, leaves
 * the page.
 */
package com.selvero.xyxpos.setting

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.hjq.toast.Toaster
import kotlin.Unit

class SettingActivityLambda1(
    val activity: SettingActivity,
    val classId: Int
) : () -> Unit {
    /**
     * Nothing is returned. Ids 21 and 22 run identical code.
     */
    override fun invoke() {
        when (classId) {
            0 -> activity.businessDataResetUnlockDialogVisible = false
            1 -> {
                // The target is cleared in both outcomes. The activity then either finishes with a
                // reason or reloads the device page without a loading indicator.
                activity.shopDeviceMasterSwitchTarget = null
                Toaster.show(activity.getString(R.string.setting_already_set_as_host))
                if (activity.returnAfterLocalMasterSwitch) {
                    activity.finishToPreviousPage(
                        reason = "local_master_confirmed"
                    )
                } else {
                    activity.loadShopDevicePage(showLoading = false)
                }
            }
            2 -> activity.shopDeviceDeleteTarget = null
            3 -> {
                activity.businessDataResetReleaseUnlocked = true
                activity.businessDataResetUnlockDialogVisible = false
            }
            4 -> activity.shopDeviceTypeSwitchTarget = null
            5 -> Toaster.show(
                activity.getString(R.string.setting_device_type_master_switch_blocked)
            )
            6 -> activity.businessDataResetConfirmDialogVisible = false
            7 -> activity.storeConfigurationSyncVisible = false
            8 -> activity.languageDialogVisible = false
            9 -> activity.backgroundImageDialogVisible = false
            10 -> activity.loadShopDevicePage()
            11 -> {
                // Dismissal is ignored while a submit is running, so the dialog and its target
                // stay unchanged until the submit ends.
                if (!activity.cashInitialAmountSubmitting) {
                    activity.cashInitialAmountEditDialogVisible = false
                    activity.cashInitialAmountTarget = null
                }
            }
            12 -> activity.tableDisplayAreaDialogVisible = false
            13 -> activity.kdsStallBindingDialogVisible = false
            14 -> activity.deviceNameDialogVisible = false
            15 -> activity.kdsWorkResponsibilityDialogVisible = false
            16 -> activity.kdsTimeoutDialogVisible = false
            17 -> activity.finishToPreviousPage(reason = "setting_home")
            18 -> activity.kdsTextEditAction = null
            19 -> activity.printerDialogUiState = null
            20 -> {
                // A delete starts only when no printer operation runs, a dialog state exists, the
                // printer's output type may be managed and the printer is not built in. A null
                // printerId ends the action with no feedback.
                if (!activity.printerOperationRunning) {
                    val state = activity.printerDialogUiState
                    if (
                        state != null &&
                        activity.canManagePrinter(state.outputType) &&
                        !state.isBuiltInDevice
                    ) {
                        val printerId = state.printerId
                        if (printerId != null) {
                            // The token is taken before launching, so the delete is refused once
                            // another shop is current.
                            val token = ShopDataScope.captureToken()
                            // The flag is set before launching, so a repeated tap finds it true
                            // and does nothing. This branch never clears it.
                            activity.printerOperationRunning = true
                            activity.lifecycleScope.launchIsolated {
                                SettingPrinterConfigSaver(activity, token, state).delete(printerId)
                            }
                        }
                    }
                }
            }
            21 -> {
                if (!activity.printerOperationRunning) {
                    val state = activity.printerDialogUiState
                    // savePrinterConfig is reached only when validatePrinterDialog accepts the
                    // state, after the same running and permission checks as the delete.
                    if (state != null && activity.canManagePrinter(state.outputType) && activity.validatePrinterDialog(state)) {
                        activity.savePrinterConfig(state)
                    }
                }
            }
            22 -> {
                if (!activity.printerOperationRunning) {
                    val state = activity.printerDialogUiState
                    if (state != null && activity.canManagePrinter(state.outputType) && activity.validatePrinterDialog(state)) {
                        activity.savePrinterConfig(state)
                    }
                }
            }
            23 -> Toaster.show(
                activity.getString(R.string.core_common_update_checking)
            )
            24 -> Toaster.show(
                activity.getString(R.string.core_common_update_latest)
            )
            25 -> activity.paymentTerminalDialogUiState = null
            // This is the only branch that sets a dialog flag to true rather than false or null.
            26 -> activity.kdsStallBindingDialogVisible = true
            else -> {
                // This branch clears the target like id 1 but shows no toast and, when staying,
                // does not reload the device page.
                activity.shopDeviceMasterSwitchTarget = null
                if (activity.returnAfterLocalMasterSwitch) {
                    activity.finishToPreviousPage(
                        reason = "local_master_confirmation_cancelled"
                    )
                }
            }
        }
    }
}
