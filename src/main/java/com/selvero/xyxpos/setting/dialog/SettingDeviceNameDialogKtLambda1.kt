/*
 * Builds the device name dialog in Compose. Invoking with classId 0 draws a white rounded surface,
 * and inside it a remembered copy of the same class with classId 1 draws the form: title row,
 * single-line name field, and cancel and confirm buttons. Both instances hold the same nameState
 * and savingState holders. While savingState is true, the field, the close action and both buttons
 * are disabled. Confirm also needs currentName to be non-blank.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.colors
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Content of the device name dialog: class id 0 draws the surface, any other id draws the form inside it.
 */
class SettingDeviceNameDialogKtLambda1(
    @JvmField val onCancel: Function0<Unit>,
    @JvmField val onConfirm: Function0<Unit>,
    @JvmField val nameState: MutableState<String>,
    @JvmField val savingState: MutableState<Boolean>,
    @JvmField val title: String,
    @JvmField val currentName: String,
    classId: Int
) {
    /**
     * Only invoke reads classId. The value 0 selects the outer surface and every other value
     * selects the form, so ids 1 and 7 render the same.
     */
    @JvmField val classId: Int = classId

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                // The dialog is 900 sdp wide with 16 sdp corners on a white surface.
                // The form is a remembered instance of this same class with id 1, holding the
                // same callbacks and state holders, so the form reads and writes the same
                // nameState and savingState.
                val form = remember(onCancel, onConfirm, nameState, savingState, title, currentName) {
                    // The id 1 passed here stops the recursion: the inner instance takes the else
                    // branch and never builds another surface.
                    SettingDeviceNameDialogKtLambda1(onCancel, onConfirm, nameState, savingState, title, currentName, 1)
                }
                Surface(
                    modifier = Modifier.width(sdp(900f)),
                    shape = RoundedCornerShape(sdp(16)),
                    color = Color.White,
                ) {
                    // Calling form() inside the Surface content makes the column a child of the
                    // surface, so its 32 sdp padding sits inside the 900 sdp width.
                    form()
                }
            }
            else -> {
                // Children stack top to bottom with 24 sdp gaps between them: title row, text
                // field, then button row.
                Column(
                    modifier = Modifier.padding(sdp(32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(24)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // closeEnabled follows savingState, so closing is blocked while a save runs.
                    // Passing showCloseButton false hides the close button itself.
                    CoreDialogTitleRow(onCancel, closeEnabled = !savingState.value, showCloseButton = false) {
                        Text(text = title, color = SettingHomeTokens.Text, fontSize = ssp(28), fontWeight = FontWeight.Bold)
                    }
                    // onDone is rebuilt from onConfirm only when onConfirm changes, so the
                    // keyboard actions keep one instance across recompositions.
                    val onDone = remember(onConfirm) { KeyboardActions(onDone = { onConfirm() }) }
                    // The lambda is remembered per nameState holder, so the same instance is
                    // passed until the holder changes. Each keystroke writes the whole new string
                    // into nameState, which recomposes the field with that value.
                    val onValueChange = remember(nameState) { { value: String -> nameState.value = value } }
                    // Disabling the field while saving also stops the keyboard done key from
                    // reaching onConfirm during a save.
                    CoreManagedOutlinedTextField(
                        value = nameState.value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !savingState.value,
                        singleLine = true,
                        textStyle = TextStyle(color = Color(4279310375L), fontSize = ssp(24)),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = onDone,
                        placeholder = { Text(text = title, fontSize = ssp(24), color = SettingHomeTokens.MutedText) },
                        shape = RoundedCornerShape(sdp(14)),
                        colors = colors(),
                    )
                    // Arrangement.End pushes both buttons to the right edge in declaration order,
                    // cancel first and confirm second.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The arguments are label, highlighted and enabled. Cancel is never
                        // highlighted and is disabled only while saving.
                        SettingDeviceNameDialogButton(
                            stringResource(R.string.core_action_cancel),
                            false, !savingState.value, onCancel
                        )
                        // Confirm is highlighted, and it is enabled only if currentName has a
                        // non-whitespace character and no save is running; for example,
                        // currentName "  " keeps it disabled.
                        SettingDeviceNameDialogButton(
                            stringResource(R.string.core_action_confirm),
                            true, !currentName.isBlank() && !savingState.value, onConfirm
                        )
                    }
                }
            }
        }
    }
}
