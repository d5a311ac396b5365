/*
 * Places DiningQueueTicketDialogContent inside a BaseDialog as a fixed-size white panel with
 * rounded corners over a translucent scrim. The panel's width and height depend on orientation and
 * on the content scale. Tapping outside does not dismiss the dialog. The same `onDismiss` is
 * handed to the content as its close action, so the close button and Done both go through this
 * dismiss path.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

import kotlin.math.max

@Composable
fun DiningQueueTicketDialogFrame(
    onDismiss: () -> Unit,
    isLandscape: Boolean,
    contentScale: Float,
    topPadding: Dp,
    issued: DiningQueueIssued?,
    note: String?,
    isHighlighted: Boolean,
    ticket: DiningQueueTicket,
    timePattern: String,
    onReprint: (() -> Unit)?,
) {
    // Landscape doubles the portrait width, 1320 against 660.
    val panelWidth = if (isLandscape) 1320f else 660f
    // The panel grows taller as the content scale gets smaller
    val panelHeight = max(if (isLandscape) 1200f else 800f, 325f / contentScale)
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            scrimColor = Color(0x50191919),
            dismissOnOutsideClick = false,
            fillMaxWidth = false,
            fillMaxHeight = false,
            widthDp = panelWidth,
            heightDp = panelHeight,
            cornerRadiusDp = 26.4f,
            background =
                DialogBackground.ColorBackground(
                    color = Color.White,
                ),
        ),
    ) {
        // Arguments are passed by position, in the exact parameter order of
        // DiningQueueTicketDialogContent, with `onDismiss` filling `onClose`. Reordering that
        // signature without updating this call would silently swap values of matching types.
        DiningQueueTicketDialogContent(
            topPadding,
            issued,
            onDismiss,
            note,
            isHighlighted,
            ticket,
            timePattern,
            onReprint,
        )
    }
}
