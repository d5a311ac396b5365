/*
 * Runs one of several Compose bodies of the settings screen, picked by classId; Compose calls each
 * with a Composer and an Int of changed flags. The dialog bodies share one pattern: test
 * shouldExecute, read the current KDS, table-area or device-name values from the activity, take
 * each callback from the composer's remember slots, then call the dialog with them. Ids 1, 5, 8
 * and 9 instead re-enter a composable of the activity. Remember slots are matched by position, so
 * within a branch the rememberedValue calls must keep the same order and count on every
 * composition.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.updateChangedFlags
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialogKtExternalSyntheticLambda3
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

// Spare copy: the decompiled composable bodies (restart blocks of OverlayContent, PageContent,
// TopBarLeadingContent, FullScreenOverlay and of the KDS, table-area and device-name dialogs) that
// SettingActivityExternalSyntheticLambda2 held. SettingActivity now composes these dialogs inline in
// OverlayContent, so nothing constructs this class; it stays in pending/ as a record.
// classId selects which body of the settings screen this instance runs.
@Suppress("UNCHECKED_CAST")
@OptIn(InternalComposeApi::class)
class SettingActivityOverlayRestartLambda(
    val activity: SettingActivity,
    val classId: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * variant is accepted and dropped; only the activity and classId are stored.
     */
    constructor(settingActivity: SettingActivity, variant: Int, classId: Int) : this(settingActivity, classId)

    override fun invoke(p0: Any?, p1: Any?) {
        // Composer.Empty is what rememberedValue returns for a slot that has never been written,
        // so comparing against it detects the first composition.
        val companion = Composer.Empty
        val settingActivity = this.activity
        // Ids without a branch, including 4 and 6, run the device name dialog in else.
        when (classId) {
            0 -> {
                val composer = p0 as Composer
                val intValue = p1 as Int
                // The first argument is true unless the low two flag bits equal 2; flags 2
                // therefore let the composer skip when it is skipping, while flags 0, 1 or 3 make
                // the body run.
                if (composer.shouldExecute((intValue and 3) != 2, intValue and 1)) {
                    val value = settingActivity.kdsStalls
                    val kdsStallBindingMode = settingActivity.kdsStationSettings.stallBindingMode
                    val boundStallIds = settingActivity.kdsStationSettings.boundStallIds
                    // The callback is rebuilt on first composition or when the activity instance
                    // changes, so it never keeps a reference to an older activity.
                    val changedInstance = composer.changedInstance(settingActivity)
                    var rememberedValue = composer.rememberedValue()
                    if (changedInstance || rememberedValue == companion) {
                        rememberedValue = SettingActivityExternalSyntheticLambda1(settingActivity, 13)
                        composer.updateRememberedValue(rememberedValue)
                    }
                    // The casts rely on each slot holding what this branch wrote there; a slot of
                    // another type would throw ClassCastException.
                    val function0 = rememberedValue as Function0<Unit>
                    val kdsStationSettings = settingActivity.kdsStationSettings
                    var rememberedValue2 = composer.rememberedValue()
                    // This slot has no key, so the lambda is created once and reused for the life
                    // of the composition.
                    if (rememberedValue2 == companion) {
                        rememberedValue2 = SettingScreenKtExternalSyntheticLambda9(21)
                        composer.updateRememberedValue(rememberedValue2)
                    }
                    val permission = rememberedValue2 as Function2<Any?, Any?, Any?>
                    val changedInstance2 = composer.changedInstance(settingActivity)
                    var rememberedValue3 = composer.rememberedValue()
                    if (changedInstance2 || rememberedValue3 == companion) {
                        rememberedValue3 = SettingActivityExternalSyntheticLambda2(settingActivity, 6)
                        composer.updateRememberedValue(rememberedValue3)
                    }
                    val action = rememberedValue3 as Function2<Any?, Any?, Unit>
                    // The binding is only saved through the staff authorization flow.
                    val dispatcher: CoreAuthorizedActionDispatcher = composer.consume(LocalCoreAuthorizedActionDispatcher)
                    val staffAuthorizationRequired: Boolean = composer.consume(LocalCoreStaffAuthorizationRequired)
                    val operation: CoreAuthorizedOperation = composer.consume(LocalCoreAuthorizedOperation)
                    // validity is passed into the save callback below and is one of its remember
                    // keys.
                    val validity = XLog.authorizationValidity(8, composer, kdsStationSettings)
                    // The checks are joined with or rather than ||, so all five changed calls run
                    // on every pass; each records its key in a slot, and short-circuiting would
                    // skip those slots and shift the positions of later ones.
                    val changed = composer.changed(staffAuthorizationRequired) or composer.changedInstance(dispatcher) or
                        composer.changed(validity) or composer.changed(action) or composer.changedInstance(operation)
                    var rememberedValue4 = composer.rememberedValue()
                    if (changed || rememberedValue4 == companion) {
                        // The save callback given to KdsStallBindingDialog is this object, built
                        // from the permission lambda, the authorization locals, validity and the
                        // activity's action, not the action itself.
                        rememberedValue4 = CoreLanguageSelectDialogKtExternalSyntheticLambda3(
                            permission, staffAuthorizationRequired, dispatcher, validity, action, operation
                        )
                        composer.updateRememberedValue(rememberedValue4)
                    }
                    KdsStallBindingDialog(value, kdsStallBindingMode, boundStallIds, function0, rememberedValue4 as Function2<Any?, Any?, Unit>, composer, 0)
                } else {
                    // skipToGroupEnd keeps what the previous composition emitted for this group,
                    // so the dialog stays on screen without running its body again.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // updateChangedFlags(1) hands the re-entered composable a flags value with bit 0
                // set; in the bodies here that same bit is what shouldExecute receives as its
                // second argument.
                settingActivity.OverlayContent(updateChangedFlags(1), p0 as Composer)
            }
            2 -> {
                val composer2 = p0 as Composer
                val intValue2 = p1 as Int
                if (composer2.shouldExecute((intValue2 and 3) != 2, intValue2 and 1)) {
                    val kdsTimeoutSettings: KdsTimeoutSettings = settingActivity.kdsTimeoutSettings
                    val changedInstance = composer2.changedInstance(settingActivity)
                    var rememberedValue4 = composer2.rememberedValue()
                    if (changedInstance || rememberedValue4 == companion) {
                        rememberedValue4 = SettingActivityExternalSyntheticLambda1(settingActivity, 16)
                        composer2.updateRememberedValue(rememberedValue4)
                    }
                    val function02 = rememberedValue4 as Function0<Unit>
                    // kdsTimeoutSettings is read twice, once as the dialog's initial value and
                    // once as the input of the authorized save callback.
                    val kdsTimeoutSettings2: KdsTimeoutSettings = settingActivity.kdsTimeoutSettings
                    val changedInstance2 = composer2.changedInstance(settingActivity)
                    var rememberedValue5 = composer2.rememberedValue()
                    if (changedInstance2 || rememberedValue5 == companion) {
                        rememberedValue5 = settingActivity::saveKdsTimeoutSettings
                        composer2.updateRememberedValue(rememberedValue5)
                    }
                    // The dialog does not get saveKdsTimeoutSettings directly; it gets the
                    // callback XLog.authorizedCallback returns for key pos_settings_kds, built
                    // from the settings and the remembered saver.
                    KdsTimeoutSettingDialog(
                        kdsTimeoutSettings,
                        function02,
                        XLog.authorizedCallback("pos_settings_kds", kdsTimeoutSettings2, rememberedValue5 as Function1<Any?, Unit>, composer2, 6, 0),
                        composer2,
                        0
                    )
                } else {
                    composer2.skipToGroupEnd()
                }
            }
            3 -> {
                val composer3 = p0 as Composer
                val intValue3 = p1 as Int
                if (composer3.shouldExecute((intValue3 and 3) != 2, intValue3 and 1)) {
                    // Work responsibilities come from kdsStationSettings, the same object the
                    // stall binding body reads, and the whole object goes to the authorized save
                    // callback.
                    val workResponsibilities = settingActivity.kdsStationSettings.workResponsibilities
                    val changedInstance = composer3.changedInstance(settingActivity)
                    var rememberedValue6 = composer3.rememberedValue()
                    if (changedInstance || rememberedValue6 == companion) {
                        rememberedValue6 = SettingActivityExternalSyntheticLambda1(settingActivity, 15)
                        composer3.updateRememberedValue(rememberedValue6)
                    }
                    val function03 = rememberedValue6 as Function0<Unit>
                    val kdsStationSettings: KdsStationSettings = settingActivity.kdsStationSettings
                    val changedInstance2 = composer3.changedInstance(settingActivity)
                    var rememberedValue7 = composer3.rememberedValue()
                    if (changedInstance2 || rememberedValue7 == companion) {
                        rememberedValue7 = SettingActivityExternalSyntheticLambda16(settingActivity, 13)
                        composer3.updateRememberedValue(rememberedValue7)
                    }
                    val function1 = rememberedValue7 as Function1<Any?, Unit>
                    // As with the timeout dialog, saving goes through XLog.authorizedCallback
                    // under pos_settings_kds; only the trailing int arguments differ (70 here, 6
                    // there).
                    KdsWorkResponsibilityDialog(
                        workResponsibilities,
                        function03,
                        XLog.authorizedCallback("pos_settings_kds", kdsStationSettings, function1, composer3, 70, 0),
                        composer3,
                        0
                    )
                } else {
                    composer3.skipToGroupEnd()
                }
            }
            5 -> {
                settingActivity.PageContent(updateChangedFlags(1), p0 as Composer)
            }
            7 -> {
                val composer4 = p0 as Composer
                val intValue4 = p1 as Int
                if (composer4.shouldExecute((intValue4 and 3) != 2, intValue4 and 1)) {
                    val changedInstance = composer4.changedInstance(settingActivity)
                    var rememberedValue8 = composer4.rememberedValue()
                    if (changedInstance || rememberedValue8 == companion) {
                        rememberedValue8 = SettingActivityExternalSyntheticLambda1(settingActivity, 12)
                        composer4.updateRememberedValue(rememberedValue8)
                    }
                    val function04 = rememberedValue8 as Function0<Unit>
                    val changedInstance2 = composer4.changedInstance(settingActivity)
                    var rememberedValue9 = composer4.rememberedValue()
                    if (changedInstance2 || rememberedValue9 == companion) {
                        rememberedValue9 = SettingActivityExternalSyntheticLambda16(settingActivity, 10)
                        composer4.updateRememberedValue(rememberedValue9)
                    }
                    // The table-area dialog gets only two remembered callbacks from the activity
                    // and no settings value.
                    TableDisplayAreaDialog(function04, rememberedValue9 as Function1<Any?, Unit>, composer4, 0)
                } else {
                    composer4.skipToGroupEnd()
                }
            }
            8 -> {
                settingActivity.TopBarLeadingContent(updateChangedFlags(1), p0 as Composer)
            }
            9 -> {
                // FullScreenOverlay, like the other three re-entered composables, takes the
                // Composer from p0 and ignores p1.
                settingActivity.FullScreenOverlay(updateChangedFlags(1), p0 as Composer)
            }
            else -> {
                val composer5 = p0 as Composer
                val intValue5 = p1 as Int
                if (composer5.shouldExecute((intValue5 and 3) != 2, intValue5 and 1)) {
                    var value2: String = settingActivity.deviceNameDialogTitle
                    // A blank title, such as an empty string or only spaces, is replaced by the
                    // setting_device_name string resource; any other title is shown as it is.
                    if (value2.isBlank()) {
                        value2 = settingActivity.getString(R.string.setting_device_name)
                    }
                    // The current device name comes from generalSystemSummary, not from the dialog
                    // title.
                    val str = settingActivity.generalSystemSummary.deviceNameText
                    val changedInstance = composer5.changedInstance(settingActivity)
                    var rememberedValue10 = composer5.rememberedValue()
                    if (changedInstance || rememberedValue10 == companion) {
                        rememberedValue10 = SettingActivityExternalSyntheticLambda1(settingActivity, 14)
                        composer5.updateRememberedValue(rememberedValue10)
                    }
                    val function05 = rememberedValue10 as Function0<Unit>
                    val changedInstance2 = composer5.changedInstance(settingActivity)
                    var rememberedValue11 = composer5.rememberedValue()
                    if (changedInstance2 || rememberedValue11 == companion) {
                        rememberedValue11 = SettingActivityExternalSyntheticLambda16(settingActivity, 11)
                        composer5.updateRememberedValue(rememberedValue11)
                    }
                    val function1 = rememberedValue11 as Function1<Any?, Unit>
                    // Three callbacks are remembered in a row, each keyed on the activity; their
                    // order fixes their slot positions.
                    val changedInstance3 = composer5.changedInstance(settingActivity)
                    var rememberedValue12 = composer5.rememberedValue()
                    if (changedInstance3 || rememberedValue12 == companion) {
                        rememberedValue12 = SettingActivityExternalSyntheticLambda16(settingActivity, 12)
                        composer5.updateRememberedValue(rememberedValue12)
                    }
                    SettingDeviceNameDialog(value2, str, function05, function1, rememberedValue12 as Function1<Any?, Unit>, composer5, 0)
                } else {
                    composer5.skipToGroupEnd()
                }
            }
        }
    }
}
