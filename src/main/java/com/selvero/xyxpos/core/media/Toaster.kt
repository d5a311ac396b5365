/*
 * Turns customer-display media into banner items and skips any media without a usable URI.
 */
package com.selvero.xyxpos.core.media

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayMedia
import com.selvero.xyxpos.core.media.CoreSelfBanner

/** Project code the shrinker had merged into the toast library's Toaster. */
object Toaster {
    @JvmStatic
    internal fun create(items: List<CustomerDisplayMedia>): ArrayList<CoreSelfBanner.BannerItem> {
        val banners = ArrayList<CoreSelfBanner.BannerItem>()
        for (media in items) {
            // A blank or whitespace-only uri drops the item; otherwise the trimmed uri is kept.
            val uri = media.uri.trim().takeIf { it.isNotBlank() } ?: continue
            // A blank key falls back to the trimmed uri as the id.
            val id = if (media.key.isBlank()) uri else media.key
            val previewUri = media.previewUri.trim()
            banners.add(CoreSelfBanner.BannerItem(id, uri, previewUri, media.isVideo, media.durationSeconds))
        }
        return banners
    }
}
