/*
 * Builds the background-selection dialog as a Compose composable held in an object. The
 * constructor captures every piece of state and callback, and `invoke()` draws a white
 * `BaseDialog` containing, from top to bottom, a header, a gallery, a divider, and a footer with a
 * summary line and Cancel/OK buttons. The callbacks are handed through to the header, gallery and
 * buttons as they are, while `isBusy` disables the header action and both buttons. `showPreview`
 * both enables thumbnail preview in the gallery and gates the OK button, and `isCompact` picks a
 * stacked or side-by-side footer.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * All inputs are private vals, so a displayed change in state needs a new instance built with the
 * new values.
 */
class SettingBackgroundDialogLambda (
    private val onDismiss: () -> Unit,
    private val dialogWidth: Float,
    private val isBusy: Boolean,
    private val customPath: String?,
    private val selectedName: String?,
    private val preset: AppBackgroundPreset?,
    private val showPreview: Boolean,
    private val onPickImage: () -> Unit,
    private val onClear: () -> Unit,
    private val onPresetSelected: (AppBackgroundPreset) -> Unit,
    private val onRemove: () -> Unit,
    private val isCompact: Boolean,
    private val onConfirm: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The width comes from `dialogWidth`, read as dp, and the height is capped at 936 dp with
        // 24 dp corners.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                background = DialogBackground.ColorBackground(Color.White),
                width = dialogWidth.dp,
                maxHeight = 936.dp,
                cornerRadius = 24.dp,
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                SettingBackgroundDialogHeader(
                    title = stringResource(R.string.setting_background_title),
                    actionEnabled = !isBusy,
                    onDismiss = onDismiss,
                )

                // `weight(1f)` lets the gallery take whatever height the header and footer leave.
                // `onClear` is wired as the handler for an unavailable thumbnail, and `onRemove`
                // as preset removal.
                SettingBackgroundGallery(
                    customPath = customPath,
                    selectedName = selectedName,
                    preset = preset,
                    thumbnailPreviewEnabled = showPreview,
                    onPickImage = onPickImage,
                    onUnavailableThumbnail = onClear,
                    onPresetSelected = onPresetSelected,
                    onRemovePreset = onRemove,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 40.sdp(), vertical = 28.sdp()),
                )

                HorizontalDivider(
                    modifier = Modifier
                        .padding(horizontal = 40.sdp()),
                    thickness = 1.sdp(),
                    color = Color(0xFFE5E7EB),
                )

                // A preset wins even when `customPath` is also set. With no preset and a null path
                // the label is the default string, and with no preset and a non-null path it is
                // the custom string.
                val selectedLabel = stringResource(
                    when {
                        preset != null -> preset.labelRes()
                        customPath == null -> R.string.setting_background_default
                        else -> R.string.setting_background_custom
                    }
                )
                // The chosen label is substituted into the formatted "selected" string shown in
                // the footer.
                val selectedMessage = stringResource(R.string.setting_background_selected, selectedLabel)
                // The buttons are defined once as a lambda that takes a modifier, so both footer
                // layouts render identical buttons and only decide their overall size.
                val actions: @Composable (Modifier) -> Unit = { actionsModifier ->
                    Row(modifier = actionsModifier) {
                        OutlinedButton(
                            onClick = onDismiss,
                            enabled = !isBusy,
                            modifier = Modifier.weight(1f),
                        ) {
                            // The labels come from the platform's built-in cancel and ok strings.
                            Text(text = stringResource(android.R.string.cancel))
                        }
                        // OK needs both conditions. With `isBusy` false but `showPreview` false,
                        // the button stays disabled.
                        Button(
                            onClick = onConfirm,
                            enabled = !isBusy && showPreview,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(text = stringResource(android.R.string.ok))
                        }
                    }
                }

                // Compact layouts stack the summary above the actions; wide layouts place them side by side.
                if (isCompact) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 32.sdp(), vertical = 14.sdp()),
                        verticalArrangement = Arrangement.spacedBy(10.sdp()),
                    ) {
                        Text(
                            text = selectedMessage,
                            fontSize = 24.ssp(),
                            color = Color(0xFF404956),
                        )
                        // In the compact layout the button row spans the full width, and each
                        // button's `weight(1f)` splits it in half.
                        actions(
                            Modifier.fillMaxWidth()
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.sdp(), vertical = 14.sdp()),
                        horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = selectedMessage,
                            modifier = Modifier.weight(1f),
                            fontSize = 24.ssp(),
                            color = Color(0xFF404956),
                        )
                        // In the wide layout the buttons get a fixed 346 sdp, and the summary
                        // text's `weight(1f)` takes the remaining width.
                        actions(
                            Modifier.width(346.sdp())
                        )
                    }
                }
            }
        }
    }
}
