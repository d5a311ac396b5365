/*
 * Shares one QR bitmap LRU cache process-wide, capped at 12 MiB.
 */
package com.selvero.xyxpos.core.ui.payment

object QrBitmapCache {
    val cache = QrBitmapCacheLru(12 * 1024 * 1024)
}
