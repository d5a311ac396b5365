package com.selvero.xyxpos.core.ui.image

/**
 * Cache key of one decoded app background: the chosen image file ([path], or the resource
 * [imageResId] when null), the display it is sized for, the blur radius in display pixels and
 * the factor it is decoded smaller by.
 */
data class BackgroundImageKey(
    val path: String?,
    val imageResId: Int,
    val displayWidth: Int,
    val displayHeight: Int,
    val blurRadiusPx: Float,
    val cacheScale: Int,
)
