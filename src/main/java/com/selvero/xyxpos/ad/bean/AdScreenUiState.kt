package com.selvero.xyxpos.ad.bean

/**
 * 展示层 UI State：adScreenUiState。
 */
data class AdScreenUiState(
    val items: List<AdDisplayItemUiState>,
)
