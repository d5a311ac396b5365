/*
 * Recomposition entry point that forwards all eleven arguments unchanged to
 * CoreDevicePurposeSelectionDialog.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun RecomposeCoreDevicePurposeSelectionDialog(
    title: String,
    selectedOption: CoreDevicePurposeOption?,
    subtitle: String,
    submitting: Boolean,
    enabled: Boolean,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
    options: List<CoreDevicePurposeOption>,
    scale: Float,
    onConfirm: () -> Unit,
) {
    // Arguments are passed by position, so this order must stay in step with the dialog's
    // parameter list.
    CoreDevicePurposeSelectionDialog(title, selectedOption, subtitle, submitting, enabled, onSelect, onDismiss, modifier, options, scale, onConfirm)
}
