/*
 * Bitmap LRU cache weighed in bytes; each entry counts at least one.
 */
package com.selvero.xyxpos.core.ui.payment

import android.graphics.Bitmap
import android.util.LruCache

class QrBitmapCacheLru(maxSizeBytes: Int) : LruCache<QrBitmapCacheKey, Bitmap>(maxSizeBytes) {
    override fun sizeOf(key: QrBitmapCacheKey, value: Bitmap): Int {
        return value.byteCount.coerceAtLeast(1)
    }
}
