/*
 * Computes once, at construction, the distance span from a point to a rectangle and a faint
 * two-line ring brush centred on that point.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * 波源。near 为 position 到 extent 区域内最近点的距离，far 为 position 到区域最远角的距离；
 * band 为以 position 为中心、radius 为半径的环形渐变。
 */
internal class WaveSource(position: Offset, strength: Float, extent: Size, radius: Float, isDark: Boolean) {
    val position: Offset = position
    val strength: Float = strength
    /**
     * Clamping gives the nearest point, so near is 0 inside the rectangle; for example, (-3,4) on
     * a 10×10 rectangle gives 3.
     */
    val near = hypot(
        position.x - position.x.coerceIn(0f, extent.width),
        position.y - position.y.coerceIn(0f, extent.height),
    )
    val far = hypot(
        max(abs(position.x), abs(extent.width - position.x)),
        max(abs(position.y), abs(extent.height - position.y)),
    )
    /**
     * The colour stops put a dark line at 85.5% of radius and a white one at 93.8%; dark themes
     * raise the dark line's alpha and lower the white line's alpha.
     */
    val band = Brush.radialGradient(
        0f to Color.Transparent,
        0.790f to Color.Transparent,
        0.855f to QueueInk.copy(alpha = if (isDark) 0.022f else 0.014f),
        0.900f to Color.Transparent,
        0.938f to Color.White.copy(alpha = if (isDark) 0.019f else 0.026f),
        1f to Color.Transparent,
        center = position,
        radius = radius,
    )
}
