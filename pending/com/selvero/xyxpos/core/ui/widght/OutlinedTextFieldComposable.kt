package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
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
    private val label: Function2<Composer, Int, Unit>,
    private val trailingIcon: Function2<Composer, Int, Unit>,
    private val shape: Shape,
    private val colors: TextFieldColors,
    private val changed: Int,
    private val changed1: Int,
    private val default: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * p2 is ignored. Every field argument comes from the values captured at construction.
     */
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Bit 0 of changed is forced on before the update, e.g. 6 becomes 7. changed1 goes through
        // updateChangedFlags as given. default is passed straight through.
        CoreManagedOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            minHeight = minHeight,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            label = label,
            trailingIcon = trailingIcon,
            shape = shape,
            colors = colors,
            composer = p1,
            changed = AnchoredGroupPath.updateChangedFlags(changed or 1),
            changed1 = AnchoredGroupPath.updateChangedFlags(changed1),
            default = default,
        )
    }

}
