package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
    private val onTextLayout: (String) -> Unit,
    private val innerTextField: @Composable (@Composable () -> Unit) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) {
    /**
     * p2 is ignored. The captured arguments are replayed unchanged on each call.
     */
    @Composable
    operator fun invoke() {
        // The captured values go to the String overload in its parameter order (the fifth is its
        // singleLine flag, the tenth its text-change callback, the last its decoration box).
        CoreManagedBasicTextField(
            value,
            onValueChange,
            modifier,
            enabled,
            readOnly,
            textStyle,
            keyboardOptions,
            keyboardActions,
            visualTransformation,
            onTextLayout,
            innerTextField,
        )
    }

}
