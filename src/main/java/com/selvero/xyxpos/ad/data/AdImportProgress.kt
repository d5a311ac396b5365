package com.selvero.xyxpos.ad.data

/**
 * Progress of a USB ad import, sent before each file is copied: [index] (0-based) of [total]
 * changed files; the image and video counts already include the current file.
 */
data class AdImportProgress(
    val index: Int,
    val total: Int,
    val imageCount: Int,
    val totalImageCount: Int,
    val videoCount: Int,
    val totalVideoCount: Int,
)
