/*
 * Public entry for the pickup dialog: it wraps PickupDialogContent in PickupDialogHost and renames
 * parameters on the way, so showHeaderDivider becomes showDivider, content becomes bodyContent and
 * footer becomes footerActions.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/**
 * Apart from dialogWidth and dialogHeight, every size is a plain float or int that the inner
 * layout scales through sdp and ssp.
 */
@Composable
fun PickupDialogFrame(
    title: String,
    subtitle: String,
    dialogWidth: Dp,
    dialogHeight: Dp,
    locked: Boolean,
    onDismissRequest: () -> Unit,
    compact: Boolean,
    sidePadding: Float,
    headerTopPadding: Float,
    dividerToContentGap: Float,
    footerBottomPadding: Float,
    footerItemGap: Float,
    showHeaderDivider: Boolean,
    titleFontSize: Int,
    titleFontWeight: FontWeight,
    content: @Composable ColumnScope.() -> Unit,
    footer: @Composable RowScope.() -> Unit,
) {
    // The host's dismiss lambda skips onDismissRequest while locked, and PickupDialogContent
    // applies the same check again inside.
    PickupDialogHost(
        onDismiss = { if (!locked) onDismissRequest() },
    ) {
        // Gets the raw onDismissRequest, since PickupDialogContent makes its own locked check
        // before dismissing.
        PickupDialogContent(
            title = title,
            subtitle = subtitle,
            compact = compact,
            dialogWidth = dialogWidth,
            dialogHeight = dialogHeight,
            locked = locked,
            onDismiss = onDismissRequest,
            showDivider = showHeaderDivider,
            sidePadding = sidePadding,
            headerTopPadding = headerTopPadding,
            dividerToContentGap = dividerToContentGap,
            footerBottomPadding = footerBottomPadding,
            footerItemGap = footerItemGap,
            titleFontSize = titleFontSize,
            titleFontWeight = titleFontWeight,
            bodyContent = content,
            footerActions = footer,
        )
    }
}
