/*
 * Returns a composable lambda with a ColumnScope receiver, so the caller can place it inside its
 * own Column-based card rather than receiving a finished widget. The lambda lays out a padded row:
 * a weighted text column on the left and a reconnect button on the right. The caller's
 * contentColor is shared by the status label and every part of the button, and the caller's
 * onClick runs only from the button. All dimensions and font sizes go through sdp and ssp, so
 * spacing and text scale together.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotice
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.ordersystem.advertisement.R

// Card content: title, device name with its offline status, and an outlined action button.
internal fun coreOfflineDeviceNoticeCardContent(
    contentColor: Color,
    onClick: () -> Unit,
    title: String,
    notice: CoreOfflineDeviceNotice,
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .padding(
                horizontal = 24.sdp(),
                vertical = 10.sdp(),
            ),
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        // With fill set to true, this column takes all width left after the button is measured,
        // which pushes the button to the row's right edge whatever the title length.
        Column(
            modifier = Modifier.weight(
                1f,
                true,
            ),
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
        ) {
            // The title and the device name use the same fixed color literal, not contentColor, so
            // only the status and button change with the caller's color.
            Text(
                text = title,
                color = Color(4280624421),
                fontSize = 26.ssp(),
                lineHeight = 32.ssp(),
            )
            // Inner row keeps the device name and its status on one line, vertically centered
            // against each other even though both use the same 28/36 size.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight with fill false lets the name shrink and wrap when space runs out, but
                // never stretch. The unweighted status text is measured first and keeps its full
                // width, so a long name gives up space instead of the status.
                Text(
                    modifier = Modifier.weight(
                        1f,
                        false,
                    ),
                    text = notice.name,
                    color = Color(4280624421),
                    fontSize = 28.ssp(),
                    lineHeight = 36.ssp(),
                    fontWeight = FontWeight.Medium,
                )
                // Shares contentColor with the button, so the status word and the reconnect action
                // always appear in the same color.
                Text(
                    text = stringResource(
                        R.string.core_master_offline_status
                    ),
                    color = contentColor,
                    fontSize = 28.ssp(),
                    lineHeight = 36.ssp(),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The height only has a floor, so larger text can make the button taller. The 100-unit
        // corner radius is larger than half of any normal button height, and RoundedCornerShape
        // clamps it, which gives fully rounded ends.
        OutlinedButton(
            modifier = Modifier.heightIn(min = sdpAtLeast(44f, 44)),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = contentColor,
            ),
            border = BorderStroke(
                width = 1.sdp(),
                color = contentColor,
            ),
            shape = RoundedCornerShape(100.sdp()),
            contentPadding = PaddingValues(
                horizontal = 16.sdp(),
                vertical = 4.sdp(),
            ),
            onClick = onClick,
        ) {
            // No color is set here, so the label takes the button's contentColor from
            // outlinedButtonColors.
            Text(
                text = stringResource(
                    R.string.reconnect_device_button,
                ),
                fontSize = 28.ssp(),
                lineHeight = 36.ssp(),
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
