/*
 * Draws a single tab as a column of centred text over a thin underline. Both the text and the
 * underline take their look from the selected flag.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupOrange

/** One tab of the queue list dialog: [title], marked by an underline and bold type while [selected]. */
@Composable
fun QueueListTab(title: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clicks are disabled while selected, so tapping the current tab never calls onClick.
    Column(
        modifier = modifier.clickable(enabled = !selected, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth().padding(vertical = sdp(10)),
            color = if (selected) PickupOrange else Color(0xFF828487),
            fontSize = ssp(22),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
        // The 3sdp bar is always laid out and is only transparent when unselected, so the tab's
        // height stays the same when selection changes.
        Box(
            Modifier
                .fillMaxWidth()
                .height(sdp(3))
                .background(if (selected) PickupOrange else Color.Transparent)
        )
    }
}
