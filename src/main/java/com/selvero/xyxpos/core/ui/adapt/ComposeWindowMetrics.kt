/*
 * Carries the host-given content area size and an optional orientation hint for Compose layout.
 */
package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Compose 层只关心“当前壳窗口内部还能容纳多大的内容区”，
 * 因此这里不直接依赖整屏 configuration，而是携带宿主传入的可用尺寸。
 */
data class ComposeWindowMetrics(
    val availableWidth: Dp,
    val availableHeight: Dp,
    val portraitHost: Boolean?,
) {
    /**
     * The host hint wins; without it, zero width counts as not portrait, so 0×500 dp is landscape.
     */
    fun isPortrait(): Boolean =
        portraitHost ?: (availableWidth > 0.dp && availableHeight > availableWidth)
}
