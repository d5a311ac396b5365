/*
 * Holds every argument of a CoreManagedOutlinedTextField call and replays the call from a
 * composable invoke. All fields are read-only, so each invocation shows the same value, callbacks,
 * label, icon, shape and colours. Showing a new value means building a new instance.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 重组时重新调用 [CoreManagedOutlinedTextField]。
 */
class OutlinedTextFieldComposable(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val modifier: Modifier,
    private val minHeight: Float,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val visualTransformation: VisualTransformation,
    private val label: @Composable () -> Unit,
    private val trailingIcon: @Composable () -> Unit,
    private val shape: Shape,
    private val colors: TextFieldColors,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) {
    /**
     * invoke is itself composable, so it can run only inside a composition. Each recomposition
     * that reaches it calls the outlined field again with the same values.
     */
    @Composable
    operator fun invoke() {
        // The captured values go to CoreManagedOutlinedTextField in its parameter order (minHeight
        // is its height, the sixth its singleLine flag, the twelfth its placeholder).
        CoreManagedOutlinedTextField(
            value,
            onValueChange,
            modifier,
            minHeight,
            enabled,
            readOnly,
            textStyle,
            keyboardOptions,
            keyboardActions,
            visualTransformation,
            label,
            trailingIcon,
            shape,
            colors,
        )
    }

}
