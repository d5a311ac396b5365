/*
 * Builds a QR bitmap on Dispatchers.Default and sets it on the ImageView only while the render
 * version still matches; otherwise it logs a warning.
 */
package com.selvero.xyxpos.core.customerdisplay

import android.widget.ImageView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.payment.QrBitmapCacheKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomerDisplayPresentation.requestQrBitmap(
    qrContent: String,
    qrSize: Int,
    expectedRenderVersion: Long,
    imageView: ImageView,
) {
    // Trimming gives padded and unpadded content the same cache key.
    val normalizedContent = qrContent.trim()
    val bitmap = if (normalizedContent.isBlank()) {
        null
    } else {
        // A size of zero or less becomes 1, so the key never carries a non-positive size.
        val size = qrSize.coerceAtLeast(1)
        val key = QrBitmapCacheKey(
            size = size,
            content = normalizedContent,
        )
        withContext(Dispatchers.Default) {
            renderQrBitmap(key)
        }
    }
    // Skip stale results and views that are no longer attached
    if (expectedRenderVersion != renderVersion || imageView.parent == null) {
        return
    }
    if (bitmap != null) {
        imageView.setImageBitmap(bitmap)
    } else {
        CoreLogger.w("CustomerDisplay", "客显二维码生成失败")
    }
}
