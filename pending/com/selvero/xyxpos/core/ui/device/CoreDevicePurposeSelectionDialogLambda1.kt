/*
 * Lays out the device purpose selection content inside a constrained box and treats the box as
 * compact when it is taller than wide. In compact mode it rescales the shared auto-size settings
 * to the actual width. It then hands every value, plus the box scope itself, to
 * CoreDevicePurposeSelectionPanel.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize

@Composable
fun BoxWithConstraintsScope.CoreDevicePurposeSelectionAdaptiveContent(
    options: List<CoreDevicePurposeOption>,
    scale: Float,
    submitting: Boolean,
    subtitle: String,
    onDismiss: () -> Unit,
    selectedOption: CoreDevicePurposeOption?,
    onSelect: (CoreDevicePurposeOption) -> Unit,
    enabled: Boolean,
    onConfirm: () -> Unit,
    title: String,
) {
    // Portrait layouts are re-scaled against a 430 wide design.
    val compact = maxHeight > maxWidth
    val autoSize = LocalComposeAutoSize.current
    // Compact mode passes the current width, 430 and their ratio, so a 360 dp wide box gives a
    // ratio of about 0.84. A square or landscape box keeps the inherited value unchanged.
    val adjustedAutoSize = if (compact) autoSize.copy(maxWidth, 430f, maxWidth.value / 430f) else autoSize
    // Both overrides apply only to the panel subtree, and clearing the line height lets the scaled
    // text size its own lines.
    CompositionLocalProvider(
        LocalComposeAutoSize provides adjustedAutoSize,
        LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
    ) {
        // Passing this gives the panel access to the box constraints.
        CoreDevicePurposeSelectionPanel(
            options,
            this,
            scale,
            compact,
            submitting,
            subtitle,
            onDismiss,
            selectedOption,
            onSelect,
            enabled,
            onConfirm,
            title,
        )
    }
}
