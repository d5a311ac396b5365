/*
 * Renders the body of an action dialog from a CoreActionDialogUiState: a title row with a close
 * control, a divider, an optional scrollable message, an optional progress bar, then one button
 * per action. onDismiss reaches only the title row, while every button gets onAction with its own
 * action.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
internal fun CoreActionDialogContentBody(
    state: CoreActionDialogUiState,
    dismissible: Boolean,
    onDismiss: () -> Unit,
    onAction: (CoreDialogAction) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(32)),
        verticalArrangement = Arrangement.spacedBy(sdp(24)),
        horizontalAlignment = Alignment.Start
    ) {
        CoreDialogTitleRow(
            onDismiss = onDismiss,
            closeEnabled = dismissible,
        ) {
            Text(text = state.title)
        }
        HorizontalDivider(color = Color(0xFFE4E4E4))
        // An empty message skips the whole block, so no empty scroll area takes up a 24 spacing
        // gap.
        if (state.message.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = state.message,
                    color = Color(0xFF667085),
                    fontSize = ssp(20),
                )
            }
        }
        // A null progress hides the bar; otherwise Material3 draws the value as a determinate
        // fraction between 0 and 1.
        state.progress?.let { progress ->
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                trackColor = Color(0xFFF1F2F4)
            )
        }
        // More than two actions are stacked vertically; otherwise they share one row.
        if (state.actions.size > 2) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(sdp(12)),
                horizontalAlignment = Alignment.Start
            ) {
                state.actions.forEach { action ->
                    CoreActionDialogButton(action, Modifier.fillMaxWidth(), onAction)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights split the row evenly, so two actions get half each and one action
                // fills it; with no actions the row stays empty but still adds a spacing gap.
                state.actions.forEach { action ->
                    CoreActionDialogButton(action, Modifier.weight(1f), onAction)
                }
            }
        }
    }
}
