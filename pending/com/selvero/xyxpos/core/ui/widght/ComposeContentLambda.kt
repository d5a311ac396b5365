/*
 * Two function objects each hold the arguments of one composable call and replay that call when
 * invoked with a composer. They are typed Function2<ComposerImpl, Int, Unit>, so they can be
 * handed on as a function taking a composer and an int. ComposeContentLambda calls the
 * TextFieldValue overload of CoreManagedBasicTextField, passing innerTextField as a
 * ComposableLambdaImpl. SettingBackgroundDialogContentLambda calls SettingBackgroundDialogContent.
 * All captured fields are read-only, so one instance always reproduces the same arguments.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import com.selvero.xyxpos.core.ui.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.setting.dialog.SettingBackgroundDialogContent

/**
 * 重组时重新调用 TextFieldValue 版本的 [CoreManagedBasicTextField]。
 */
class ComposeContentLambda(
    private val value: TextFieldValue,
    private val onValueChange: (TextFieldValue) -> Unit,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val visualTransformation: VisualTransformation,
    private val onTextLayout: (TextLayoutResult) -> Unit,
    private val innerTextField: ComposableLambdaImpl,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Each call rebuilds the text field from the values fixed at construction. To show a new value
     * or a new callback, a new instance must be created.
     */
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // The changed mask is worked out here by AnchoredGroupPath.updateChangedFlags from a fixed
        // constant on every call, rather than taken from p2. Only the composer argument is
        // forwarded from the caller.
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
            changed = AnchoredGroupPath.updateChangedFlags(196609)
        )
    }

}


/**
 * 重组时重新调用背景设置弹窗内容 [SettingBackgroundDialogContent]。
 */
class SettingBackgroundDialogContentLambda(
    private val title: String,
    private val message: String,
    private val actionBusy: Boolean,
    private val photoInProgress: Boolean,
    private val onUseDefault: () -> Unit,
    private val onChoosePhoto: () -> Unit,
    private val onChooseColor: () -> Unit,
    private val onClearSettingBackground: () -> Unit,
    private val onClose: () -> Unit,
    private val preset: AppBackgroundPreset,
    private val onSelectSettingBackgroundPreset: (AppBackgroundPreset) -> Unit,
    changed: Int,
) : Function2<ComposerImpl, Int, Unit> {
    /**
     * Title, message, busy flags, callbacks and preset are fixed per instance. A change such as a
     * new preset needs a new instance before the dialog shows it.
     */
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // As in the text field wrapper, the changed mask comes from updateChangedFlags applied to
        // a constant, and p1 is passed through as the composer.
        SettingBackgroundDialogContent(
            title = title,
            message = message,
            actionBusy = actionBusy,
            photoInProgress = photoInProgress,
            onUseDefault = onUseDefault,
            onChoosePhoto = onChoosePhoto,
            onChooseColor = onChooseColor,
            onClearSettingBackground = onClearSettingBackground,
            onClose = onClose,
            preset = preset,
            onSelectSettingBackgroundPreset = onSelectSettingBackgroundPreset,
            composer = p1,
            changed = AnchoredGroupPath.updateChangedFlags(1)
        )
    }

}
