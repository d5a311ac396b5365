/*
 * Draws a fixed-width dialog card showing an offline icon, a close button, a title, a message and
 * a full-width action button. The caller supplies every string and both callbacks, and no state is
 * held here. The close button calls onClose and the action button calls onButtonClick. All sizes
 * go through the sdp and ssp scaling helpers, so the 620 width and the paddings scale the same
 * way.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks

@Composable
internal fun ActivationNetworkRequiredDialogBody(
    title: String,
    message: String,
    onButtonClick: () -> Unit,
    onClose: () -> Unit,
    buttonText: String
) {
    Surface(
        modifier = Modifier
            .width(620.sdp)
            .consumeDialogContentClicks(),
        shape = RoundedCornerShape(24.sdp),
        color = Color.White,
        shadowElevation = 24.sdp
    ) {
        // The 32 padding sets the inset for all content, and spacedBy puts a 24 gap between each
        // of the four children: the header row, the title, the message and the button.
        Column(
            modifier = Modifier.padding(32.sdp),
            verticalArrangement = Arrangement.spacedBy(24.sdp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the icon to the start and the close button to the far end, and
            // Top alignment lines up their top edges.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .size(72.sdp)
                        .background(Color(0xFFFFF0E8), RoundedCornerShape(18.sdp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The null contentDescription keeps screen readers from announcing the icon,
                    // so the title text carries the meaning.
                    Icon(
                        imageVector = Icons.Filled.WifiOff,
                        contentDescription = null,
                        modifier = Modifier.size(36.sdp),
                        tint = Color(0xFFFF5C00)
                    )
                }
                // An offset moves only where the button is drawn, not the space it takes in
                // layout. Shifting it by 24 right and 24 up pulls it into the card's 32 padding,
                // leaving 8 from the top and right edges.
                CoreDialogCloseButton(
                    onClick = onClose,
                    modifier = Modifier.offset(x = (24).sdp, y = (-24).sdp)
                )
            }
            Text(
                text = title,
                color = Color(0xFF141414),
                fontSize = 30.ssp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = message,
                color = Color(0xFF667085),
                fontSize = 20.ssp
            )
            // The lambda reads onButtonClick when the button is tapped and passes it no arguments.
            Button(
                onClick = { onButtonClick() },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(36.sdp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF5C00),
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 24.sdp, vertical = 8.sdp)
            ) {
                Text(text = buttonText, fontSize = 22.ssp)
            }
        }
    }
}
