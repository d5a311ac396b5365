package com.selvero.xyxpos.ad.bean

import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * 展示层 UI State：adFileSyncUiState。
 */
data class AdFileSyncUiState(
    val visible: Boolean = true,
    val title: CoreText = CoreText.Resource(R.string.ad_ad_sync),
    val message: CoreText,
    val progressText: CoreText = CoreText.Raw(""),
    val progressPercent: Float? = null,
    val completed: Boolean = false,
    val failed: Boolean = false,
)
