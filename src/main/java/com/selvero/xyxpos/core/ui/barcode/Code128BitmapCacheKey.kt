package com.selvero.xyxpos.core.ui.barcode

/**
 * The LRU cache key: trimmed content plus clamped width and height, compared by data-class
 * equality.
 */
internal data class Code128BitmapCacheKey(
    val content: String,
    val width: Int,
    val height: Int,
)
