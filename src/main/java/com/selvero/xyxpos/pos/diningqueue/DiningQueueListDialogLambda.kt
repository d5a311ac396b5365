/*
 * Shows the dining-queue list dialog and picks its form from classId. Case 0 opens a white,
 * rounded BaseDialog that is 1000 dp wide, and fills it with the body. Case 1 hands everything to
 * DiningQueueListDialog. Any other value draws the body: a header row with two QueueListTab
 * entries and a close button, then the caller's content. The selected tab is not stored here:
 * showQueue comes from the caller, and clicks go back through onTabSelected, so the caller must
 * recompose with the new value.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.ordersystem.advertisement.R

class DiningQueueListDialogLambda(
    private val classId: Int,
    private val onDismiss: () -> Unit,
    private val content: @Composable (Modifier) -> Unit,
    private val showQueue: Boolean,
    private val onTabSelected: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            // Dialog shell
            0 -> BaseDialog(
                onDismiss,
                config = BaseDialogConfig(
                    scrimColor = Color(0x5919191C), showScrim = true, dismissOnOutsideClick = false,
                    fillMaxWidth = false, widthDp = 1000f, heightDp = null, horizontalWindowMarginDp = 36f,
                    verticalWindowMarginDp = 158f, cornerRadiusDp = 44f,
                    background = DialogBackground.ColorBackground(Color.White),
                ),
            ) {
                // Calls the same dispatcher again with classId 2, which falls to the else branch,
                // so the dialog holds only the body and no second dialog.
                DiningQueueListDialogLambda(2, onDismiss, content, showQueue, onTabSelected)()
            }
            // Recomposition of the whole dialog
            1 -> DiningQueueListDialog(showQueue, onTabSelected, onDismiss, content)
            // Dialog body: tab header with close button, then the list content
            else -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = sdpAtLeast(10f, 30),
                            top = sdpAtLeast(8f, 24),
                            end = sdpAtLeast(8f, 24),
                            bottom = sdpAtLeast(4f, 12),
                        ),
                    horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(6f, 16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the tab strip all the width left over after the close button.
                    // Clipping comes before the background, so the QueueTile fill follows
                    // diningQueueControlShape(true).
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(diningQueueControlShape(true))
                            .background(QueueTile, RectangleShape)
                            .selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(2f, 4)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val queueTitle = stringResource(R.string.queue_title)
                        // Keying remember on onTabSelected keeps the same click lambda across
                        // recompositions until the callback itself changes.
                        val onQueueClick = remember(onTabSelected) { { onTabSelected(false) } }
                        // The queue tab is selected when showQueue is false and reports false,
                        // while the history tab is selected when showQueue is true and reports
                        // true. For example, with showQueue false the queue tab is marked, and
                        // tapping history calls onTabSelected(true).
                        QueueListTab(queueTitle, !showQueue, onQueueClick, Modifier.weight(1f))
                        val historyTitle = stringResource(R.string.queue_history)
                        val onHistoryClick = remember(onTabSelected) { { onTabSelected(true) } }
                        QueueListTab(historyTitle, showQueue, onHistoryClick, Modifier.weight(1f))
                    }
                    CoreDialogCloseButton(onDismiss, containerColor = Color.Transparent)
                }
                // A non-filling weight lets the content grow into the leftover height but shrink
                // to its own size, so the header row keeps its place.
                content(Modifier.weight(1f, fill = false).fillMaxWidth())
            }
        }
    }
}
