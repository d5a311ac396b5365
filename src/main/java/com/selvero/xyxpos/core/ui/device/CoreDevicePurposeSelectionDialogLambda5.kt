/*
 * Draws a check mark centered in a box, sized by compact mode or by the caller's scale.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

@Composable
fun CoreDevicePurposeCheckBadge(scale: Float, compact: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // Compact mode uses sdpAtLeast(20.0f, 24); otherwise the size grows linearly with scale,
        // so a scale of 0.5 gives sdp(16.0f).
        val iconSize = if (compact) sdpAtLeast(20.0f, 24) else sdp(32.0f * scale)
        // The tint is a packed ARGB value, and the null description marks the icon as decorative
        // for accessibility.
        Icon(Icons.Default.Check, null, Modifier.size(iconSize), Color(4294925312L))
    }
}
