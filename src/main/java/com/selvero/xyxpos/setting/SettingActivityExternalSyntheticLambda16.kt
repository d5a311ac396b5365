/*
 * Routes one-argument callbacks from the settings screen into SettingActivity, with classId, fixed
 * at construction, choosing which branch invoke runs. Each branch casts its argument to the type
 * it expects, then writes it into activity state, shows a toast or error notice, or passes control
 * to an authorization step. Authorization-gated branches wrap the follow-up in another callback
 * object that holds the activity and the payload, so the real action runs only when begin or
 * runSettingAuthorized calls it. If the argument does not match the type the chosen classId
 * expects, invoke throws ClassCastException.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.reset.BusinessDataResetExecutionResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.hjq.toast.Toaster

import java.math.BigDecimal

import com.selvero.xyxpos.ad.ui.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve

/**
 * Shared callback for [SettingActivity]; [classId] selects which callback this instance performs.
 */
class SettingActivityExternalSyntheticLambda16(
    @JvmField val activity: SettingActivity,
    @JvmField val classId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // Values 0 to 24 each have their own branch, and any other classId falls through to the
        // customer display branch, so an unknown id paired with a different payload fails at the
        // cast.
        when (classId) {
            0 -> {
                val e = o as Throwable
                // The request-derived failure text is preferred, and the fixed device-type message
                // is used only when no text is produced or it resolves to null.
                val text: CoreText? = requestFailureTextOrNull(e)
                val message = text?.resolve(activity)
                    ?: activity.getString(R.string.setting_device_type_switch_failed)
                CoreProminentNoticeManager.showError(message)
            }
            1 -> {
                val inProgress = o as Boolean
                // Only stores the flag; the activity decides what the flag affects.
                activity.deviceTypeSwitchInProgress = inProgress
            }
            2 -> {
                // The result is only type-checked and its contents are unused; the success message
                // depends on the scope held by the activity, with TABLES getting the table message
                // and any other scope the general one.
                o as BusinessDataResetExecutionResult
                activity.businessDataResetConfirmDialogVisible = false
                Toaster.show(activity.getString(if (activity.businessDataResetScope == BusinessDataResetScope.TABLES) R.string.setting_table_data_reset_success else R.string.setting_business_data_reset_success))
            }
            3 -> {
                val language = o as AppLanguage
                // The language is applied before the dialog is hidden.
                LanguageManager.applyLanguageInternal(activity, language, true)
                activity.languageDialogVisible = false
            }
            4 -> {
                val action = o as SettingRowAction
                // With no logged-in staff session, editing the shift cash initial amount is
                // ignored silently, with no authorization prompt and no message.
                if (action == SettingRowAction.EDIT_SHIFT_CASH_INITIAL_AMOUNT && PosStaffSession.peekCurrentLoginSession() == null) {
                    return Unit
                }
                // Rows with a dedicated authorization flow, selected by the action's ordinal
                val operation: CoreAuthorizedOperation? = when (action.ordinal) {
                    13 -> activity.deviceNameAuthorization
                    15 -> activity.tableAreaAuthorization
                    25 -> activity.kdsTextAuthorization
                    27 -> activity.cashInitialAmountAuthorization
                    19 -> activity.kdsTimeoutAuthorization
                    20 -> activity.kdsWorkAuthorization
                    21 -> activity.kdsStallAuthorization
                    22 -> activity.deviceNameAuthorization
                    else -> null
                }
                // OPEN_CASH_DRAWER and SWITCH_DEVICE_TYPE skip both authorization paths even if
                // their ordinal matched above; other actions use the dedicated operation when
                // there is one, otherwise the generic permission check on action.permissionCode,
                // each with a different variant of the follow-up callback.
                if (action != SettingRowAction.OPEN_CASH_DRAWER && action != SettingRowAction.SWITCH_DEVICE_TYPE) {
                    if (operation != null) {
                        operation.begin(SettingActivityExternalSyntheticLambda56(activity, action, 0))
                    } else {
                        activity.runSettingAuthorized(action.permissionCode, SettingActivityExternalSyntheticLambda56(activity, action, 1))
                    }
                } else {
                    activity.handleRowAction(action)
                }
            }
            5 -> {
                val settingOptionKey = o as SettingOptionKey
                // The follow-up for this option key runs only after the permission check passes,
                // because it is wrapped in a lambda rather than called here.
                activity.runSettingAuthorized(settingOptionKey.permissionCode, { SettingActivityExternalSyntheticLambda13(activity, 17, settingOptionKey)() })
            }
            6 -> {
                val settingDeviceGroupUiState = o as SettingDeviceGroupUiState
                // Only the printer groups require authorization first
                val permissionCode = when (settingDeviceGroupUiState.groupKey.ordinal) {
                    0, 1 -> "pos_settings_printer"
                    2, 3 -> null
                    else -> throw NoWhenBranchMatchedException()
                }
                if (permissionCode != null) {
                    activity.addPrinterAuthorization.begin({ SettingActivityExternalSyntheticLambda13(activity, 18, settingDeviceGroupUiState)() })
                } else {
                    activity.handleDeviceGroupActionClick(settingDeviceGroupUiState)
                }
            }
            7 -> {
                val settingDeviceCardUiState = o as SettingDeviceCardUiState
                val list: List<PrinterDeviceConfig> = activity.printerDevices
                // Cards that belong to a configured printer require authorization first
                var permissionCode: String? = null
                // Linear scan of the configured printers that stops at the first id match; a card
                // whose deviceId appears in no entry leaves permissionCode null and opens with no
                // authorization.
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().id == settingDeviceCardUiState.deviceId) {
                        permissionCode = "pos_settings_printer"
                        break
                    }
                }
                if (permissionCode != null) {
                    activity.editPrinterAuthorization.begin({ SettingActivityExternalSyntheticLambda13(activity, 19, settingDeviceCardUiState)() })
                } else {
                    activity.handleDeviceCardClick(settingDeviceCardUiState)
                }
            }
            8 -> {
                val enabled = o as Boolean
                // The toggle value is captured in the follow-up and applied only after the
                // business permission check passes.
                activity.runSettingAuthorized("pos_settings_business", SettingActivityExternalSyntheticLambda51(activity, enabled, 0))
            }
            9 -> {
                val num = o as Int
                // Same gating as the toggle above, with the number captured for the follow-up.
                activity.runSettingAuthorized("pos_settings_business", SettingActivityExternalSyntheticLambda52(num, 0, activity))
            }
            10 -> {
                val settings = o as TableDisplayAreaSettings
                // Order: store the settings, hide the dialog, reload the shop device page so it
                // reflects the new area, then confirm.
                activity.tableDisplayAreaSettings = settings
                activity.tableDisplayAreaDialogVisible = false
                activity.loadShopDevicePage()
                Toaster.show(activity.getString(R.string.setting_the_table_display_area_has_been_saved))
            }
            11 -> {
                val savedName = o as String
                activity.deviceNameDialogVisible = false
                // copy replaces only deviceNameText and keeps the other summary fields.
                activity.generalSystemSummary = activity.generalSystemSummary.copy(deviceNameText = savedName)
                Toaster.show(activity.getString(R.string.setting_device_name_saved))
            }
            12 -> {
                // Same fallback pattern as the device-type error, with the device-name failure
                // string as the default.
                val e = o as Throwable
                val text: CoreText? = requestFailureTextOrNull(e)
                val message = text?.resolve(activity)
                    ?: activity.getString(R.string.setting_device_name_save_failed)
                CoreProminentNoticeManager.showError(message)
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val responsibilities = o as Set<Nothing>
                // The updated station settings are saved through the activity before the dialog
                // closes and the toast confirms.
                activity.saveKdsStationSettings(activity.kdsStationSettings.copy(responsibilities))
                activity.kdsWorkResponsibilityDialogVisible = false
                Toaster.show(activity.getString(R.string.setting_kds_local_working_status_has_been_saved))
            }
            14 -> {
                val printerConfigDialogUiState = o as PrinterConfigDialogUiState
                activity.printerDialogUiState = printerConfigDialogUiState
            }
            15 -> {
                // Falls back to the shared update-failed string when the error yields no text.
                val e = o as Throwable
                val text: CoreText? = requestFailureTextOrNull(e)
                val message = text?.resolve(activity)
                    ?: activity.getString(R.string.core_common_update_failed)
                CoreProminentNoticeManager.showError(message)
            }
            16 -> {
                val settingGeneralSystemSummaryUiState = o as SettingGeneralSystemSummaryUiState
                activity.generalSystemSummary = settingGeneralSystemSummaryUiState
            }
            17 -> {
                val settingLocalSnapshotPart = o as SettingLocalSnapshotPart
                // Marks this part as having a snapshot and no longer loading; put replaces any
                // earlier state stored for the same part.
                activity.localContentStates.put(settingLocalSnapshotPart, SettingContentLoadState(hasSnapshot = true, loading = false))
            }
            18 -> {
                activity.aboutDeviceInfo = o as SettingAboutDeviceInfoUiState
            }
            19 -> {
                val shopOrderFlowSettings = o as ShopOrderFlowSettings
                activity.orderFlowSettings = shopOrderFlowSettings
                // The ready flag is set only after the settings are assigned, so code that checks
                // the flag finds them already in place.
                activity.shopFlowSettingsReady = true
            }
            20 -> {
                val settingBusinessPreferences = o as SettingBusinessPreferences
                // Only these two preference fields are copied into the activity.
                activity.selectedOrderSourceOptions = settingBusinessPreferences.orderSourceOptions
                activity.orderVoicePromptEnabled = settingBusinessPreferences.orderVoicePromptEnabled
            }
            21 -> {
                // The pair's first element must be TableDisplayAreaSettings and its second a
                // String; any other types throw at the casts below.
                val pair = o as Pair<*, *>
                activity.tableDisplayAreaSettings = pair.first as TableDisplayAreaSettings
                activity.tableDisplayAreaSummary = pair.second as String
            }
            22 -> {
                val kdsTimeoutSettings = o as KdsTimeoutSettings
                activity.kdsTimeoutSettings = kdsTimeoutSettings
            }
            23 -> {
                val localKdsStationSettings = o as KdsStationSettings
                activity.kdsStationSettings = localKdsStationSettings
            }
            24 -> {
                val bigDecimal = o as BigDecimal
                // Plain assignment of the loaded cash reserve amount.
                activity.cashReserveAmount = bigDecimal
            }
            else -> {
                val customerDisplayContentMode = o as CustomerDisplayContentMode
                // Plain assignment of the customer display mode.
                activity.customerDisplayMode = customerDisplayContentMode
            }
        }
        // Every branch ends here, apart from the early Unit return for the ignored cash-amount
        // edit.
        return Unit
    }
}
