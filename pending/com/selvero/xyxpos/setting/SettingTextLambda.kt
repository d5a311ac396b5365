@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSizeKt
import com.selvero.xyxpos.ordersystem.activation.ActivationScreenKt
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.component.DmsSettingEntryKt
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialogKt
import com.selvero.xyxpos.setting.dialog.PrinterReceiptBasicInfoContentKt

/**
 * Two-argument callbacks of the setting screens that capture a single string;
 * [classId] selects which callback this instance performs.
 */
class SettingTextLambda(val classId: Int, val text: String) : (Any?, Any?) -> Any? {

    // The middle argument is not used.
    constructor(text: String, ignored: Int, classId: Int) : this(classId, text)

    /**
     * Every branch casts first and second without checks, so arguments of other types throw
     * ClassCastException. Each branch returns either Unit or a String.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (classId) {
            0 -> {
                // Builds the key for a device card. With text "a" and deviceId 7 the result is
                // "device_a_7". first is not read here.
                val state = second as SettingDeviceCardUiState
                val deviceId = state.deviceId
                return "device_" + text + "_" + deviceId
            }
            1 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                // The body runs only when shouldExecute allows it. The low two bits of changed
                // equal 2 when no input changed. The skip path must call skipToGroupEnd so the
                // composer's stored group stays aligned for the next composition. Branches 2, 4,
                // 9, 10, 13 and 14 follow the same rule.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    TextKt.Text__4IGK_g(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0,
                            0, 131070)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1.0f)
                    // The colour comes from the current color scheme, so it follows a theme
                    // change.
                    val onSurface = (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurface
                    val ssp = ComposeAutoSizeKt.ssp(30, composer)
                    val weight = FontWeight.SemiBold
                    val align = TextAlign.Center
                    TextKt.Text__4IGK_g(text, modifier, onSurface, ssp, weight, null, 0L, align, 0L, 0, false, 0, 0,
                            null, composer, 196656, 0, 130512)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val step = first as String
                val failure = second as Exception
                // The step comes first and the captured text is reported as the reason. Step "dns"
                // with text "timeout" logs "network recovery failed step=dns reason=timeout".
                CoreLogger.e("AppStartupTrace", "network recovery failed step=" + step + " reason=" + text, failure)
                return Unit
            }
            4 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    ActivationScreenKt.ActivationInactivePanel(text, null, composer, 0, 2)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val state = second as SettingRowUiState
                val rowAction = state.rowAction
                val title = state.title
                // Joins three parts with underscores. Text "a", rowAction X and title "Wifi" give
                // "a_X_Wifi". first is not read.
                return text + "_" + rowAction + "_" + title
            }
            6 -> {
                val composer = first as ComposerImpl
                // second is never read here. A fixed flag of 1 goes through updateChangedFlags
                // instead. Branches 7, 8, 11 and 12 do the same.
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                SettingScreenKt.SettingPageTitle(text, composer, updatedFlags)
                return Unit
            }
            7 -> {
                val composer = first as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                SettingScreenKt.SettingContentPlaceholder(text, composer, updatedFlags)
                return Unit
            }
            8 -> {
                val composer = first as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                DmsSettingEntryKt.SettingInfoNoticeLine(text, composer, updatedFlags)
                return Unit
            }
            9 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color = Color.Black
                    val ssp = ComposeAutoSizeKt.ssp(30, composer)
                    val weight = FontWeight.SemiBold
                    TextKt.Text__4IGK_g(text, null, color, ssp, weight, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 196992, 0, 131026)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            10 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color = ColorKt.Color(4288455599L)
                    val ssp = ComposeAutoSizeKt.ssp(22, composer)
                    TextKt.Text__4IGK_g(text, null, color, ssp, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 384, 0, 131058)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            11 -> {
                val composer = first as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterConfigDialogKt.PrinterLabelTypeRow(text, composer, updatedFlags)
                return Unit
            }
            12 -> {
                val composer = first as ComposerImpl
                val updatedFlags = AnchoredGroupPath.updateChangedFlags(1)
                PrinterReceiptBasicInfoContentKt.PrinterSectionLabel(text, composer, updatedFlags)
                return Unit
            }
            13 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color = ColorKt.Color(4279310375L)
                    val ssp = ComposeAutoSizeKt.ssp(30, composer)
                    val weight = FontWeight.SemiBold
                    TextKt.Text__4IGK_g(text, null, color, ssp, weight, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 196992, 0, 131026)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            14 -> {
                val composer = first as ComposerImpl
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val color = ColorKt.Color(4288455599L)
                    val ssp = ComposeAutoSizeKt.ssp(22, composer)
                    TextKt.Text__4IGK_g(text, null, color, ssp, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 384, 0, 131058)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            15 -> {
                val step = first as String
                val failure = second as Exception
                CoreLogger.e("DeviceDiscoveryTrace", "standalone_listener_close failed step=" + step + " " + text,
                        failure)
                return Unit
            }
            16 -> {
                val step = first as String
                val failure = second as Exception
                CoreLogger.e("LanSyncTransport", "lan transport close failed step=" + step + " " + text, failure)
                return Unit
            }
            else -> {
                // This branch catches every classId not listed above, including negatives and
                // values above 16. Unlike branches 3, 15 and 16, the message puts the reason
                // before the step.
                val step = first as String
                val failure = second as Exception
                CoreLogger.e("OrderSyncTaskService", "同步运行态清理失败 reason=" + text + " step=" + step, failure)
                return Unit
            }
        }
    }
}
