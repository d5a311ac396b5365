package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 重组时重新调用 String 版本的 [CoreManagedBasicTextField]。
 */
class BasicTextFieldComposable(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val visualTransformation: VisualTransformation,
    private val onTextLayout: (TextLayoutResult?) -> Unit,
    private val innerTextField: Function3<Any?, Any?, Any?, Unit>,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * p2 is ignored. The captured arguments are replayed unchanged on each call.
     */
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Bit 0 of changed is forced on, e.g. 4 becomes 5. changed1 goes through
        // updateChangedFlags as given, and default is passed straight through.
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            onTextLayout = onTextLayout,
            innerTextField = innerTextField,
            composer = p1,
            changed = AnchoredGroupPath.updateChangedFlags(changed or 1),
            changed1 = AnchoredGroupPath.updateChangedFlags(changed1),
            default = default
        )
    }

}
