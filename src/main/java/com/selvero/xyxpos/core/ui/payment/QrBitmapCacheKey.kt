/*
 * Keys cached QR bitmaps by content string and size, compared by value.
 */
package com.selvero.xyxpos.core.ui.payment

data class QrBitmapCacheKey(
    val content: String,
    val size: Int,
)
