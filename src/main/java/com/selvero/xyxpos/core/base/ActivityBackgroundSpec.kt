/*
 * Holds an activity background's settings: an image resource with sample size and scaling, a
 * fallback color, dim and blur values, and an image loader defaulting to appBackgroundImageLoader,
 * which may be null.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.ui.image.AppBackgroundImageLoader
import com.selvero.xyxpos.core.ui.image.appBackgroundImageLoader
import com.selvero.xyxpos.ordersystem.advertisement.R

data class ActivityBackgroundSpec(
    val imageResId: Int = R.mipmap.pos_base_bg,
    val imageSampleSize: Int = 4,
    val imageContentScale: ContentScale = ContentScale.Crop,
    val fallbackColor: Color,
    val dimColor: Color,
    val blurRadius: Dp,
    val blurOverlayColor: Color,
    val imageLoader: AppBackgroundImageLoader? = appBackgroundImageLoader,
)
