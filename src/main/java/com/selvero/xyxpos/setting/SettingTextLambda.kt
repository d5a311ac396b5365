/*
 * Performs one of many small setting-screen jobs chosen by classId, each built around one captured
 * string. The two-argument invoke either builds a string key from that string and a state bean, or
 * logs a failed cleanup step with the string in the message. The composable invoke draws the
 * string as text or passes it to a setting composable. The composable invoke draws nothing for
 * kinds it does not list, while the two-argument invoke logs for any kind it does not list.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.activation.ActivationInactivePanel
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.component.SettingInfoNoticeLine
import com.selvero.xyxpos.setting.dialog.PrinterLabelTypeRow
import com.selvero.xyxpos.setting.dialog.PrinterSectionLabel

/**
 * Two-argument callbacks of the setting screens that capture a single string;
 * [classId] selects which callback this instance performs. The text slots (kinds 1, 2, 4, 6-14)
 * are drawn by the composable [invoke]; the keys and failure logs by the two-argument one.
 */
class SettingTextLambda(val classId: Int, val text: String) : (Any?, Any?) -> Any? {

    // The middle argument is not used.
    constructor(text: String, ignored: Int, classId: Int) : this(classId, text)

    /**
     * Only the logging kinds read the first argument, as the name of the failed step. The key
     * kinds read only the second argument.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        when (classId) {
            0 -> {
                val state = second as SettingDeviceCardUiState
                val deviceId = state.deviceId
                // Example: text "scan" with deviceId 7 gives "device_scan_7".
                return "device_" + text + "_" + deviceId
            }
            3 -> {
                val step = first as String
                val failure = second as Exception
                CoreLogger.e("AppStartupTrace", "network recovery failed step=" + step + " reason=" + text, failure)
                return Unit
            }
            5 -> {
                val state = second as SettingRowUiState
                val rowAction = state.rowAction
                val title = state.title
                // Example: text "row", a rowAction that prints as OPEN and title "Printer" give
                // "row_OPEN_Printer".
                return text + "_" + rowAction + "_" + title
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
                // Reached by every kind without its own branch, including the text-slot kinds. The
                // message reports a sync runtime cleanup failure and puts the captured reason
                // before the step, the reverse of kind 3.
                val step = first as String
                val failure = second as Exception
                CoreLogger.e("OrderSyncTaskService", "同步运行态清理失败 reason=" + text + " step=" + step, failure)
                return Unit
            }
        }
    }

    /** The text slots; the other kinds draw nothing. */
    @Composable
    operator fun invoke() {
        // Kinds 0, 3, 5, 15, 16 and any other unlisted value fall to the else branch and emit
        // nothing.
        when (classId) {
            1 -> Text(text)
            2 -> {
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = ssp(30),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            4 -> ActivationInactivePanel(text)
            6 -> SettingPageTitle(text)
            7 -> SettingContentPlaceholder(text)
            8 -> SettingInfoNoticeLine(text)
            // Kinds 9 and 13 share size and weight and differ only in colour.
            9 -> Text(text = text, color = Color.Black, fontSize = ssp(30), fontWeight = FontWeight.SemiBold)
            // Kinds 10 and 14 draw the same text. The colours here are given as packed ARGB longs.
            10, 14 -> Text(text = text, color = Color(4288455599L), fontSize = ssp(22))
            11 -> PrinterLabelTypeRow(text)
            12 -> PrinterSectionLabel(text)
            13 -> Text(text = text, color = Color(4279310375L), fontSize = ssp(30), fontWeight = FontWeight.SemiBold)
            else -> Unit
        }
    }
}
