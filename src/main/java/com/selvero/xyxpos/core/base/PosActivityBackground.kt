package com.selvero.xyxpos.core.base

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.image.appBackgroundImageLoader

object PosActivityBackground {
    /**
     * Built once when the object loads; every caller shares this spec instance. The image loader
     * default is the app background loader.
     */
    @JvmField
    val spec: ActivityBackgroundSpec = ActivityBackgroundSpec(
        fallbackColor = Color(0xFF191714),
        dimColor = Color(0x66000000),
        blurRadius = 12.dp,
        blurOverlayColor = Color(0x80131326),
        imageLoader = appBackgroundImageLoader,
    )
}
