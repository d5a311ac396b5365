/*
 * Passes two-argument callbacks from the settings screen back into SettingActivity, and classId
 * chooses which body runs. Value 4 takes a device card state and a flag and hands a follow-up
 * action to runSettingAuthorized under the pos_settings_printer key. Value 6 saves the KDS stall
 * binding, hides its dialog and then shows a confirmation toast. Any other classId value does
 * nothing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.updateChangedFlags
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.LocalCoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.LocalCoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.LocalCoreStaffAuthorizationRequired
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.dialog.KdsStallBindingDialog
import com.selvero.xyxpos.setting.dialog.KdsTimeoutSettingDialog
import com.selvero.xyxpos.setting.dialog.KdsWorkResponsibilityDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceNameDialog
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaDialog
import com.hjq.toast.Toaster
import com.printer.sdk.utils.XLog

// classId selects which body of the settings screen this instance runs.
@Suppress("UNCHECKED_CAST")
@OptIn(InternalComposeApi::class)
class SettingActivityExternalSyntheticLambda2(
    val activity: SettingActivity,
    val classId: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * The variant argument is dropped and only classId is kept, so both constructors give the same
     * behaviour.
     */
    constructor(settingActivity: SettingActivity, variant: Int, classId: Int) : this(settingActivity, classId)

    override fun invoke(p0: Any?, p1: Any?) {
        val companion = Composer.Empty
        val settingActivity = this.activity
        when (classId) {
            4 -> {
                val device = p0 as SettingDeviceCardUiState
                val booleanValue = p1 as Boolean
                // The follow-up lambda captures the device and flag and is only passed on here,
                // not invoked, so its effect depends on runSettingAuthorized.
                settingActivity.runSettingAuthorized(
                    "pos_settings_printer",
                    SettingActivityExternalSyntheticLambda50(settingActivity, device, booleanValue, 0)
                )
            }
            6 -> {
                val mode = p0 as KdsStallBindingMode
                val set = p1 as Set<Long>
                // Only the stall mode and bound stall ids change; copy carries the rest of the
                // current station settings over.
                settingActivity.saveKdsStationSettings(
                    settingActivity.kdsStationSettings.copy(stallBindingMode = mode, boundStallIds = set)
                )
                // The dialog is hidden only after the save returns, so a save that throws leaves
                // it open.
                settingActivity.kdsStallBindingDialogVisible = false
                Toaster.show(settingActivity.getString(R.string.setting_ui_kds_station_saved))
            }
        }
    }
}
