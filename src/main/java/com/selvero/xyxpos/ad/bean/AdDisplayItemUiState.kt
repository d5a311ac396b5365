package com.selvero.xyxpos.ad.bean

/**
 * 展示层 UI State：adDisplayItemUiState。
 */
data class AdDisplayItemUiState(
    val id: String,
    val name: String,
    val uri: String?,
    val isVideo: Boolean,
    val durationSeconds: Int,
    val source: String?,
    val sortOrder: Int,
    val cacheVersion: String,
)
