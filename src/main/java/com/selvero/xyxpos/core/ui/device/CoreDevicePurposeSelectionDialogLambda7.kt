/*
 * Fills the confirm button row with a single-line label, a spacer and an arrow, sized by compact
 * mode or scale.
 */
package com.selvero.xyxpos.core.ui.device

import com.selvero.xyxpos.core.ui.button.CoreActionButtonText
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
fun RowScope.CoreDevicePurposeConfirmButtonContent(label: String, compact: Boolean, scale: Float) {
    // The weight makes the label take all width the spacer and arrow leave. With softWrap off it
    // stays on one line, so non-compact text at scale 0.5 uses ssp(18.0f).
    CoreActionButtonText(
        label,
        Modifier.weight(1.0f),
        fontSize = if (compact) ssp(17) else ssp(36.0f * scale),
        softWrap = false,
    )
    // The gap has a floor in compact mode and otherwise scales, for example sdp(8.5f) at scale
    // 0.5.
    Spacer(Modifier.width(if (compact) sdpAtLeast(6.0f, 8) else sdp(17.0f * scale)))
    // The arrow glyph keeps its own size and white color, separate from the label.
    Text(
        "\u2192",
        Modifier,
        Color.White,
        if (compact) ssp(18) else ssp(34.0f * scale),
        fontWeight = FontWeight.SemiBold,
    )
}
