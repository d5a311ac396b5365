/*
 * Handles two unrelated callbacks selected by kind, using the three states in different roles.
 * Kind 0 handles typing in the display duration field: it keeps at most four digits, stores the
 * text in the first state, and applies the minutes to the selected screens only when they fall
 * within 0 to 1440. Kind 1 fills a lazy list with three keyed items whose content lambdas receive
 * the states.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.selvero.xyxpos.setting.SettingActivityLambda69
import com.selvero.xyxpos.setting.TableClearSettingSectionLambda0
import com.selvero.xyxpos.setting.dialog.PrinterKitchenConfigDialogLambda12

/**
 * Kind 0 handles input in the display duration field; kind 1 fills the printer detail list.
 */
class PickupScreenSettingsDialogLambda9(
    val firstState: MutableState<Any?>,
    val secondState: MutableState<Any?>,
    val thirdState: MutableState<Any?>,
    val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                // Non-digits are removed, so "12a5" becomes "125", and a pasted "-30" becomes
                // "30".
                val filtered =
                    (p1 as String).filter {
                        it
                            .isDigit()
                    }
                val durationState = firstState
                // At most four characters are kept, so "99999" becomes "9999"; the text is stored
                // even when out of range, and the confirm action rejects it later.
                durationState.value = filtered.take(n = 4)
                // Only durations from 0 to 1440 minutes are applied to the selected screens.
                val minutes = (durationState.value as String?)?.toIntOrNull()?.takeIf {
                    // For example, "1500" is outside the range and nothing is applied, while "0"
                    // is applied as zero minutes.
                    it in 0..1440
                }
                if (minutes != null) {
                    // secondState and thirdState are the screen list and selection states supplied
                    // by the dialog body, and SettingActivityLambda69 carries the minutes.
                    PickupBoardKt.`PickupScreenSettingsDialog$update`(
                        secondState,
                        thirdState,
                        SettingActivityLambda69(minutes, 1),
                    )
                }
            }

            else -> {
                // Kind 1 expects a lazy list content builder as its argument.
                val result = p1 as LazyListIntervalContent
                // Each item has a distinct key ("stalls", "documents", "policy"), which lets the
                // list keep item identity across recompositions.
                result.item(
                    key = "stalls",
                    content =
                    ComposableLambdaImpl(
                        -88582758,
                        true,
                        TableClearSettingSectionLambda0(firstState, secondState, thirdState, 4),
                    ),
                )
                // The documents and policy items both use PrinterKitchenConfigDialogLambda12 with
                // the first and third states, and differ only by kind 0 or 1.
                result.item(
                    key = "documents",
                    content =
                    ComposableLambdaImpl(
                        42648195,
                        true,
                        PrinterKitchenConfigDialogLambda12(firstState, thirdState, 0),
                    ),
                )
                result.item(
                    key = "policy",
                    content =
                    ComposableLambdaImpl(
                        -1614460062,
                        true,
                        PrinterKitchenConfigDialogLambda12(firstState, thirdState, 1),
                    ),
                )
            }
        }
    }
}
