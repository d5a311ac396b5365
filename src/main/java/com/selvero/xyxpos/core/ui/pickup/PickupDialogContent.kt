/*
 * Puts the pickup layout inside a BaseDialog with a faint scrim, a white background and a fixed
 * size, and passes every layout parameter on to PickupDialogInner. The locked flag is honoured
 * twice: BaseDialog's outside-click setting is switched off, and the dismiss callback is guarded.
 * The raw onDismiss also goes to the inner layout, which wires it only to a close button that it
 * draws while not locked.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

/**
 * The dialog size comes from the Dp values turned into plain floats with .value, and the corner
 * radius drops from 28 to 26.4 in compact mode.
 */
@Composable
internal fun PickupDialogContent(
    title: String,
    subtitle: String,
    compact: Boolean,
    dialogWidth: androidx.compose.ui.unit.Dp,
    dialogHeight: androidx.compose.ui.unit.Dp,
    locked: Boolean,
    onDismiss: () -> Unit,
    showDivider: Boolean,
    sidePadding: Float,
    headerTopPadding: Float,
    dividerToContentGap: Float,
    footerBottomPadding: Float,
    footerItemGap: Float,
    titleFontSize: Int,
    titleFontWeight: FontWeight,
    bodyContent: @Composable ColumnScope.() -> Unit,
    footerActions: @Composable RowScope.() -> Unit,
) {
    // The lock is applied in two places here: outside clicks are switched off, and the callback
    // also checks locked. A dismiss request that arrives while locked therefore does nothing.
    BaseDialog(
        // While locked, outside taps and back presses don't dismiss the dialog
        onDismiss = { if (!locked) onDismiss() },
        config = BaseDialogConfig(
            scrimColor = Color(0x3319191C),
            dismissOnOutsideClick = !locked,
            widthDp = dialogWidth.value,
            heightDp = dialogHeight.value,
            cornerRadiusDp = if (compact) 26.4f else 28f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // Receives the unguarded onDismiss, because here it only drives the close button, and that
        // button is never drawn while locked.
        PickupDialogInner(
            title = title,
            subtitle = subtitle,
            compact = compact,
            locked = locked,
            onDismiss = onDismiss,
            showDivider = showDivider,
            sidePadding = sidePadding,
            headerTopPadding = headerTopPadding,
            dividerToContentGap = dividerToContentGap,
            footerBottomPadding = footerBottomPadding,
            footerItemGap = footerItemGap,
            titleFontSize = titleFontSize,
            titleFontWeight = titleFontWeight,
            bodyContent = bodyContent,
            footerActions = footerActions,
        )
    }
}
